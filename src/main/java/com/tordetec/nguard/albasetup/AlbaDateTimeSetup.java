/*
 * Lets the user pick a standard time zone, as a whole-hour offset from GMT, for the device clock.
 * The spinner reuses DateTime's zone list and adapter and starts on the phone's own zone. Confirm
 * stores the chosen offset in the static field offset for AlbaOptionActivity to read, then closes.
 * It returns RESULT_OK only while AlbaOptionActivity.is_wifi_setup is set.
 */
package com.tordetec.nguard.albasetup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordetec.nguard.R;
import com.tordetec.nguard.sdsetup.DateTime;

import java.util.TimeZone;

/**
 * 알바트로스 시계 설정 화면: 표준시(GMT 기준)를 고르면 AlbaOptionActivity 가 그 시간을 장치로 보낸다
 */
public class AlbaDateTimeSetup extends Activity {

	// 선택한 표준시의 GMT 와의 차이 (초)
	public static long offset = 0;
	private ImageView imageView;
	private TextView textView, global_time;
	private Spinner global_time_sp;
	private Button albaDateTimeConfirmbtn, albaDateTimeCancelbtn;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.albadatetime);

		imageView = (ImageView) findViewById(R.id.imageView);
		textView = (TextView) findViewById(R.id.textView);
		textView.setText(R.string.DATEnTIME);
		global_time = (TextView) findViewById(R.id.global_time);
		global_time.setText(R.string.SET_STD_TIME);

		global_time_sp = (Spinner) findViewById(R.id.global_time_spin);
		global_time_sp.setAdapter(new DateTime.ZoneAdapter(this, DateTime.zones()));
		// The raw offset in milliseconds, divided by 3600000, gives whole hours, and adding 12
		// gives the list index. For example, GMT+9 gives 9 + 12 = 21, which is "GMT+09:00".
		// Integer division truncates, so a +5:30 zone lands on index 17, "GMT+05:00".
		global_time_sp.setSelection(TimeZone.getDefault().getRawOffset() / 3600000 + 12);

		albaDateTimeConfirmbtn = (Button) findViewById(R.id.albaDateTimeConfirmbutton);
		albaDateTimeConfirmbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This is the reverse mapping: index 21 gives (21 - 12) × 3600 = 32400 seconds.
				// The value is static, so it outlives this activity after finish.
				offset = (global_time_sp.getSelectedItemPosition() - 12) * 3600L;
				// Without this call the result stays RESULT_CANCELED, so the caller acts only
				// while is_wifi_setup is set.
				if (AlbaOptionActivity.is_wifi_setup)
					setResult(RESULT_OK);
				finish();
			}
		});

		albaDateTimeCancelbtn = (Button) findViewById(R.id.albaDateTimeCancelbutton);
		albaDateTimeCancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
