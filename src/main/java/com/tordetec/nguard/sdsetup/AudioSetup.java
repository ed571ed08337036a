/*
 * Edits two on/off switches in the setup file at OptionActivity.mSDpath: audio recording (section
 * CH1, key AUDIO) and the buzzer (section SYSTEM, key BUZZER). onCreate reads both through
 * SetupFile.getINI and preselects the matching radio buttons, but only when
 * OptionActivity.optioniniFile exists. The confirm button writes both back with setINI, raises the
 * shared OptionActivity.is_change flag when a value differs from what was read, and closes the
 * screen. A UsbBroadcast receiver for media mount and eject events is registered only while the
 * screen is resumed.
 */
package com.tordetec.nguard.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tordetec.nguard.R;
import com.tordetec.nguard.util.UsbBroadcast;

public class AudioSetup extends Activity {

	private RadioGroup audioRecbtn;
	private RadioGroup buzzerbtn;
	private Button voiceConfirmbtn;
	private Button voiceCancelbtn;
	private SetupFile setupVoice = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	private String audioSection = "CH1";
	private String buzzerSection = "SYSTEM";
	private String audioKey = "AUDIO";
	private String buzzerKey = "BUZZER";
	private String audioRecStr;
	private String buzzerStr;
	private UsbBroadcast audioBroad = new UsbBroadcast();

    public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audiosetup);

		if(OptionActivity.optioniniFile.exists()){
	  		try{
				audioRecbtn = (RadioGroup) findViewById(R.id.voice_rec);
				audioRecStr = setupVoice.getINI(audioSection, audioKey);
				// Only the exact strings ON and OFF, after trimming, select a button; any other
				// value leaves the group unchecked, which saveAudioSetup later stores as OFF.
				if(audioRecStr.trim().equals("ON")) audioRecbtn.check(R.id.rec_use);
				else if(audioRecStr.trim().equals("OFF")) audioRecbtn.check(R.id.rec_not_use);

				buzzerbtn = (RadioGroup) findViewById(R.id.buzzer_btn);
				buzzerStr = setupVoice.getINI(buzzerSection, buzzerKey);
				if(buzzerStr.trim().equals("ON")) buzzerbtn.check(R.id.buzzer_use);
				else if(buzzerStr.trim().equals("OFF")) buzzerbtn.check(R.id.buzzer_not_use);

	  		}
	  		catch(Exception e){
	  			e.printStackTrace();
	  		}
		}
		
		voiceConfirmbtn = (Button) findViewById(R.id.voiceConfirmbutton);
		voiceConfirmbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveAudioSetup();
				finish();
			}
		});

		voiceCancelbtn = (Button) findViewById(R.id.voiceCancelbutton);
		voiceCancelbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }
	
	public void saveAudioSetup(){
		try{
			String audioValue;
			// Any state other than rec_use checked, including no button checked at all, stores
			// OFF.
			if(audioRecbtn.getCheckedRadioButtonId() == R.id.rec_use) {
				audioValue = "ON";
				SetupFile audio = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	        	audio.setINI(audioSection, audioKey, audioValue);
			}
			else {
				audioValue = "OFF";
				SetupFile audio = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	        	audio.setINI(audioSection, audioKey, audioValue);
			}

			String buzzerValue;
			if(buzzerbtn.getCheckedRadioButtonId() == R.id.buzzer_use) {
				buzzerValue = "ON";
				SetupFile buzzer = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	        	buzzer.setINI(buzzerSection, buzzerKey, buzzerValue);
			}
			else {
				buzzerValue = "OFF";
				SetupFile buzzer = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	        	buzzer.setINI(buzzerSection, buzzerKey, buzzerValue);
			}

			// Compared with the string read in onCreate; this method only ever sets is_change to
			// true and never clears it, so changes flagged earlier stay flagged.
			if(audioValue != null && !audioRecStr.trim().equals(audioValue)) OptionActivity.is_change = true;
			if(buzzerValue != null && !buzzerStr.trim().equals(buzzerValue)) OptionActivity.is_change = true;

			// The save toast appears only when OptionActivity.is_wifi_setup is false and is_change
			// is true, which may already hold from other code sharing the flag.
			if(!OptionActivity.is_wifi_setup && OptionActivity.is_change) Toast.makeText(AudioSetup.this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	protected void onResume(){
		super.onResume();
		
		IntentFilter intent = new IntentFilter();
		intent.addAction(Intent.ACTION_MEDIA_EJECT);
		intent.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intent.addDataScheme("file");
		registerReceiver(audioBroad, intent);
	}
	
	protected void onPause(){
		super.onPause();
		
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay matched.
		unregisterReceiver(audioBroad);
	}

}
