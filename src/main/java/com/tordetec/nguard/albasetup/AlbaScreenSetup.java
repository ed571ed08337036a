/*
 * Edits three screen settings in one section of the setup file: picture-in-picture on/off, a
 * screen saver mode with three choices, and mirroring on/off. onCreate reads each key through
 * getINI, keeps the raw strings and sets the radio groups and spinner from them. The confirm
 * button runs saveAlbaScreenSetup, which writes every key back and compares against the kept
 * strings to raise the shared AlbaOptionActivity.is_change flag. A storage-media receiver is
 * registered only while the screen is resumed.
 */
package com.tordetec.nguard.albasetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.tordetec.nguard.R;
import com.tordetec.nguard.sdsetup.SetupFile;
import com.tordetec.nguard.util.UsbBroadcast;

public class AlbaScreenSetup extends Activity {
	/**
	 * Built when the activity object is created, so AlbaOptionActivity.mSDpath, fileName and
	 * albaSection must already hold their values before this screen starts.
	 */
	SetupFile setupAlbaScreen = new SetupFile(AlbaOptionActivity.mSDpath, AlbaOptionActivity.fileName);
	private String albaScreenSection = AlbaOptionActivity.albaSection;

	private Button albaScreenConfirmbtn;
	private Button albaScreenCancelbtn;
	/**
	 * Raw strings read in onCreate, kept so saving can tell whether each setting changed.
	 */
	private String pipStr;
	private String screenStr;
	private String mirrorStr;
	private RadioGroup pip_radio_btn;
	private Spinner screen_sp;
	private RadioGroup mirror_radio_btn;
	
	private String pip_on = "PIP_ON";
	private String screen_saver = "SCREEN_SAVER";
	private String mirror_on = "MIRROR_ON";
	
	private UsbBroadcast albaScreenBroad = new UsbBroadcast();
	protected void onCreate(Bundle savedInstance ){
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.albascreensetup);
		
		try {
			pipStr = setupAlbaScreen.getINI(albaScreenSection, pip_on);
			screenStr = setupAlbaScreen.getINI(albaScreenSection, screen_saver);
			mirrorStr = setupAlbaScreen.getINI(albaScreenSection, mirror_on);
			String[] screenArr = {getResources().getString(R.string.NOT_USE),
					      getResources().getString(R.string.TIME_SHOW),
					      getResources().getString(R.string.SPEED_SHOW) };
			
			pip_radio_btn = (RadioGroup) findViewById(R.id.pip_btn);
			// Only "1" or "0", after trimming, picks a button; any other stored text leaves the
			// group as the layout defines it.
			if(pipStr.trim().equals("1")){
				pip_radio_btn.check(R.id.pip_use);
			}else if(pipStr.trim().equals("0")){
				pip_radio_btn.check(R.id.pip_not_use);
			}
			
			ArrayAdapter<String> driveAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,screenArr);
			driveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			screen_sp = (Spinner) findViewById(R.id.screen_spin);
			screen_sp.setAdapter(driveAdapter);
			
			// The stored digit is the spinner position, e.g. "2" selects the third entry; other
			// text keeps the default first position.
			if(screenStr.trim().equals("0")){
				screen_sp.setSelection(0);
			}else if(screenStr.trim().equals("1")){
				screen_sp.setSelection(1);
			}else if(screenStr.trim().equals("2")){
				screen_sp.setSelection(2);
			}
			
			mirror_radio_btn = (RadioGroup) findViewById(R.id.mirror_btn);
			if(mirrorStr.trim().equals("1")){
				mirror_radio_btn.check(R.id.mirror_use);
			}else if(mirrorStr.trim().equals("0")){
				mirror_radio_btn.check(R.id.mirror_not_use);
			}
		} catch (Exception e) {
			// An exception from any step, such as a missing value, is only printed and skips the
			// remaining widget setup; the buttons below are still wired.
			e.printStackTrace();
		}
		
		albaScreenConfirmbtn = (Button) findViewById(R.id.albaScreenConfirmbutton);
		albaScreenConfirmbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				saveAlbaScreenSetup();
				finish();
				
			}
		});
		
		albaScreenCancelbtn = (Button) findViewById(R.id.albaScreenCancelbutton);
		albaScreenCancelbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
	}
	public void saveAlbaScreenSetup(){
		try {
			String pipVal;
			// Anything other than the use button, including no checked button, is saved as "0".
			if(pip_radio_btn.getCheckedRadioButtonId() == R.id.pip_use){
				pipVal = ("1");
				setupAlbaScreen.setINI(albaScreenSection, pip_on, pipVal);
			}else{
				pipVal = ("0");
				setupAlbaScreen.setINI(albaScreenSection, pip_on, pipVal);
			}
			// is_change is only ever set to true in this code, never cleared, so it can already be
			// true from another screen.
			if(pipStr != null && !pipVal.equals(pipStr.trim())){
				AlbaOptionActivity.is_change = true;
			}
			// The spinner position is saved as text, e.g. the third entry gives "2", the same
			// format onCreate reads.
			String screenVal = String.valueOf(screen_sp.getSelectedItemPosition());
			Log.i("ji", "parkingVal : "+screenVal);
			setupAlbaScreen.setINI(albaScreenSection, screen_saver, screenVal);
			if(!screenVal.equals(screenStr.trim())){
				AlbaOptionActivity.is_change = true;
			}
			
			String mirrorVal;
			if(mirror_radio_btn.getCheckedRadioButtonId() == R.id.mirror_use){
				mirrorVal = ("1");
				setupAlbaScreen.setINI(albaScreenSection, mirror_on, mirrorVal);
			}else{
				mirrorVal = ("0");
				setupAlbaScreen.setINI(albaScreenSection, mirror_on, mirrorVal);
			}
			if(mirrorStr != null && !mirrorVal.equals(mirrorStr.trim())){
				AlbaOptionActivity.is_change = true;
			}
			
			// The save toast appears only when is_wifi_setup is false and is_change is true, even
			// if the flag was raised before this screen.
			if(!AlbaOptionActivity.is_wifi_setup){
				if(AlbaOptionActivity.is_change)
					Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	protected void onResume() {
		super.onResume();

		// Watch for the storage card being ejected or mounted
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		// Paired with the unregister in onPause; the "file" data scheme lets the filter match
		// these media broadcasts, which carry a file URI.
		registerReceiver(albaScreenBroad, filter);
	}

	protected void onPause() {
		super.onPause();

		// Relies on the registration in onResume, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(albaScreenBroad);
	}
}
