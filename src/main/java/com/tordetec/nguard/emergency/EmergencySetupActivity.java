/*
 * Shows the emergency settings menu. Four rows open the car info, sensor, text message and call
 * number screens, and a fifth row switches the service on or off. Switching on requires a call or
 * text number, a car number and a user name. It then saves the selected device, starts
 * EmergencyService and begins a one-second poll; switching off stops the service. The poll reads
 * EmergencyService's static crash flag and, once the flag is set, unchecks the box, clears the
 * flag and stops polling.
 */
package com.tordetec.nguard.emergency;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordetec.nguard.R;
import com.tordetec.nguard.liveviewer.SelectedDeviceInfor;

/**
 * 긴급 응답 서비스 설정과 관련된 액티비티<br>
 * 설정 값을 저장하고, 긴급 응답 서비스를 실행시킨다.
 */
public class EmergencySetupActivity extends Activity implements OnClickListener{

	private TextView pre_car_info;
	private TextView pre_shock_info;
	private TextView pre_textmessage;
	private TextView pre_call;
	
	private RelativeLayout pre_start;
	/**
	 * The check box is display only. Its focus and clicks are disabled below, so taps reach the
	 * enclosing row, which flips the box in onClick.
	 */
	private CheckBox pre_start_check;
	
	EmergencyXMLManager xmlManager;
	
    // 서비스가 죽었는지 지속적으로 확인하기 위한 타이머.
	Handler h_timer;
	
	/**
	 * is_timer decides whether the poll reschedules itself. Once it is false, the chain ends after
	 * its next run.
	 */
	boolean is_timer = false;
	final int TIMER_RATE = 1000; // 1초(1000)
	
	ProgressDialog dlg_wait;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.emergencysetupactivity);
        xmlManager = new EmergencyXMLManager(EmergencySetupActivity.this);
        
        pre_car_info = (TextView) findViewById(R.id.emergencysetup_car_info);
        pre_shock_info = (TextView) findViewById(R.id.emergencysetup_shock_info);
        pre_textmessage = (TextView) findViewById(R.id.emergencysetup_text_message);
        pre_call = (TextView) findViewById(R.id.emergencysetup_call);
        pre_start = (RelativeLayout) findViewById(R.id.emergencysetup_alarm);
        pre_start_check = (CheckBox) findViewById(R.id.pre_start_check);
        pre_car_info.setOnClickListener(this);
        pre_shock_info.setOnClickListener(this);
        pre_textmessage.setOnClickListener(this);
        pre_call.setOnClickListener(this);
        pre_start.setOnClickListener(this);
        
        pre_start_check.setFocusable(false);
        pre_start_check.setClickable(false);
	
        h_timer = new Handler();
        
        boolean onoff = xmlManager.loadEmergencyOn(); // 긴급응답서비스 저장값.
        // If the service was left on, polling resumes. A stop that happened while this screen was
        // closed still clears the box.
        if (onoff){
        	is_timer = true;
        	h_timer.postDelayed(timer_emergency_check, TIMER_RATE);
        }
        
	}
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if(id == 1){
            ProgressDialog dlg = new ProgressDialog(EmergencySetupActivity.this);
            dialog = dlg;
            
            dlg.setTitle(R.string.app_name);
            dlg.setIcon(android.R.drawable.ic_dialog_info);
            dlg.setMessage(getResources().getString( R.string.WAIT ));
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setCancelable(false);
        }else{
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
	@Override
	protected void onResume() {
        // The box is refreshed from the saved flag on every resume, because ServiceThread writes
        // false when it stops.
        boolean onoff = xmlManager.loadEmergencyOn(); // 긴급응답서비스 저장값.
        pre_start_check.setChecked(onoff);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
    	// Removes any pending poll so it cannot run after the activity is gone.
    	h_timer.removeCallbacks( timer_emergency_check );
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent i ;
		
		switch(v.getId()){
		case R.id.emergencysetup_car_info: //'자신의 차 정보'
			i = new Intent(this, UserInfoActivity.class);
			startActivity(i);
			break;
		case R.id.emergencysetup_shock_info: // '센서 설정'
			i = new Intent(this, ShockSetupActivity.class);
			startActivity(i);
			break;
		case R.id.emergencysetup_text_message: // '텍스트 메시지 설정'
			i = new Intent(this, TextMessageSetupActivity.class);
			startActivity(i);
			break;
			
		case R.id.emergencysetup_call: // '전화 설정'
			i = new Intent(this, EmergencyCallActivity.class);
			startActivity(i);
			break;
		case R.id.emergencysetup_alarm: // 긴급응답 서비스 켜기/끄기
			// The row flips the box first. A failed check below sets it back to unchecked and
			// returns before the flag is saved.
			boolean onoff = !pre_start_check.isChecked(); // 이벤트 값
			pre_start_check.setChecked( onoff );
			i = (new Intent(this, EmergencyService.class));
			if(onoff){
				String call = xmlManager.loadCallNumber();
				String text = xmlManager.loadTextNumber1();
				
				String number = xmlManager.loadCarNumber();
				String name = xmlManager.loadUserName();
				
				// Checks run in order and show one alert for the first missing value: no call and
				// no text number, then no car number, then no user name.
				if ( call.equals("") && text.equals("") ) {
					pre_start_check.setChecked(false);
					alert(R.string.BLANK_NUMBER);
					return ;
				} else if ( number.equals("") ) {
					pre_start_check.setChecked(false);
					alert(R.string.BLANK_CAR);
					return ;
				} else if ( name.equals("") ) {
					pre_start_check.setChecked(false);
					alert(R.string.BLANK_NAME);
					return ;
				} else {
					
					// The service thread compares this saved device name with the current Wi-Fi
					// SSID, so it must be stored before startService.
					xmlManager.saveDevice(SelectedDeviceInfor.device);
					startService(i);
					is_timer = true;
					
					// The crash flag is cleared before the poll is posted, so a leftover true from
					// an earlier stop does not uncheck the box at once.
					EmergencyService.is_emergency_crash = false;
					h_timer.postDelayed(timer_emergency_check, TIMER_RATE);
				}
			}else{
				// Clearing is_timer ends the poll chain. The crash flag is reset so the next start
				// is not mistaken for a stop.
				is_timer = false;
				EmergencyService.is_emergency_crash = false;
				stopService(i);
			}
			xmlManager.saveEmergencyOn(onoff);
			break;
			
		}
	}
    // 누락되었던 서비스에 대처하기 위해
	// 1초에 한번씩 서비스 생존여부 체크 및 버튼상태 설정.
	private final Runnable timer_emergency_check = new Runnable() {
		@Override
		public void run() { 
			// When the crash flag is set, the box is unchecked and the chain ends without
			// rescheduling. Otherwise the poll reposts itself every TIMER_RATE ms while is_timer
			// is true.
			if(EmergencyService.is_emergency_crash){
				pre_start_check.setChecked(false);
				EmergencyService.is_emergency_crash = false;
			}else{
				if(is_timer){
					h_timer.postDelayed(timer_emergency_check, TIMER_RATE);
				}
			}
		} 
	};
	
    void alert(int id){
        // Shows an alert with the given message resource and a single button that only dismisses
        // it.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(R.drawable.icon);
        dlg.setTitle(R.string.app_name);
        dlg.setMessage(id);
        dlg.setPositiveButton(R.string.OK, null);
        dlg.show();
    }
	
}
