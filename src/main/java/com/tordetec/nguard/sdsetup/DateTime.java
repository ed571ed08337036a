/*
 * Lets the user pick a standard time zone, as a whole-hour offset from GMT, for the device clock,
 * and shows the current time in that zone. The spinner starts on the phone's own zone. Each
 * selection refreshes the time text through onItemSelected. Confirm stores the offset in the
 * static field offset for OptionActivity and returns RESULT_OK only while
 * OptionActivity.is_wifi_setup is set. zones() and ZoneAdapter are static so AlbaDateTimeSetup can
 * reuse them.
 */
package com.tordetec.nguard.sdsetup;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordetec.nguard.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 장치 시계 설정 화면: 표준시(GMT 기준)를 고르면 OptionActivity 가 그 시간을 장치로 보낸다
 */
public class DateTime extends Activity implements AdapterView.OnItemSelectedListener {

	// 선택한 표준시의 GMT 와의 차이 (초)
	public static long offset = 0;
	private TextView timeSetting, timeSettingTxt;
	private Spinner global_time_sp;
	private Button dateConfirmbtn, dateCancelbtn;
	/**
	 * Built when the instance is created, before onCreate, so showTime can index it at once.
	 */
	private String[] zoneList = zones();

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datetime);

		timeSetting = (TextView) findViewById(R.id.time_setting);
		timeSetting.setText(R.string.SET_TIME);
		timeSettingTxt = (TextView) findViewById(R.id.time_setting_txt);

		global_time_sp = (Spinner) findViewById(R.id.global_time_spin);
		global_time_sp.setAdapter(new ZoneAdapter(this, zoneList));
		global_time_sp.setOnItemSelectedListener(this);
		// Integer division keeps whole hours only. For example, a +9:00 phone gives 9 and index
		// 21, and a +5:30 phone gives 5 and index 17.
		int phone_hour = TimeZone.getDefault().getRawOffset() / 3600000;
		global_time_sp.setSelection(phone_hour + 12);
		// Fills the time text straight away instead of waiting for a selection event.
		showTime(phone_hour + 12);

		dateConfirmbtn = (Button) findViewById(R.id.dateConfirmbutton);
		dateConfirmbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Index 21 gives (21 - 12) × 3600 = 32400 seconds. The value is static, so
				// OptionActivity can read it after this screen finishes.
				offset = (global_time_sp.getSelectedItemPosition() - 12) * 3600L;
				// Without this call the result stays RESULT_CANCELED.
				if (OptionActivity.is_wifi_setup)
					setResult(RESULT_OK);
				finish();
			}
		});

		dateCancelbtn = (Button) findViewById(R.id.dateCancelbutton);
		dateCancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 표준시 목록: GMT-12:00 ~ GMT+14:00 (index - 12 = GMT 와의 시간 차)
	public static String[] zones() {
		// Creates 27 entries, from index 0 for -12 to index 26 for +14. Hour 0 is written with a
		// plus sign, "GMT+00:00", and -5 becomes "GMT-05:00".
		String[] list = new String[27];
		for (int i = 0; i < list.length; i++) {
			int hour = i - 12;
			list[i] = String.format("GMT%s%02d:00", hour < 0 ? "-" : "+", Math.abs(hour));
		}
		return list;
	}

	// 선택한 표준시의 현재 시각을 보여준다
	private void showTime(int position) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// TimeZone.getTimeZone reads a "GMT+09:00" style ID as a fixed offset, so the shown time
		// has no daylight saving shift.
		sdf.setTimeZone(TimeZone.getTimeZone(zoneList[position]));
		timeSettingTxt.setText(getResources().getString(R.string.SET_STD_TIME) + " " + sdf.format(new Date()));
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		showTime(position);
	}

	/**
	 * Nothing is done here, so the last time shown stays on screen.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
	}

	// 스피너 제목(datetime_spinnertitle)과 목록(datetime_spinnerlist) 항목
	public static class ZoneAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;

		public ZoneAdapter(Context context, String[] zones) {
			// The layout passed to super is overridden by getView and getDropDownView below, which
			// inflate their own rows.
			super(context, R.layout.datetime_spinnertitle, zones);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused, and only the text is set again.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.datetime_spinnertitle, parent, false);
			((TextView) convertView.findViewById(R.id.spinnerTitle)).setText(getItem(position));
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.datetime_spinnerlist, parent, false);
			((TextView) convertView.findViewById(R.id.spinnerList)).setText(getItem(position));
			return convertView;
		}
	}
}
