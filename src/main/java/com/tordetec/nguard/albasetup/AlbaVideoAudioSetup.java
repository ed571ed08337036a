/*
 * Edits four video and audio settings in the shared setup-file section: driving and parking
 * quality with two choices each, voice recording on/off, and a four-step speaker volume. onCreate
 * reads each key with getINI, keeps the raw strings and positions the spinners and radio group
 * from them. The confirm button runs saveAlbaVideoAudioSetup, which writes all four keys, raises
 * AlbaOptionActivity.is_change when a written value differs from the kept string, and may show a
 * save toast. Cancel finishes without writing, and a storage-media receiver is active between
 * onResume and onPause.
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

public class AlbaVideoAudioSetup extends Activity {
	/**
	 * Constructed with the activity object, so AlbaOptionActivity's static path, file name and
	 * section must be set before this screen starts.
	 */
	SetupFile setupAlbaVideoAudio = new SetupFile(AlbaOptionActivity.mSDpath, AlbaOptionActivity.fileName);
	private String albaVideoAudioSection = AlbaOptionActivity.albaSection;

	private Button albaVideoAudioConfirmbtn;
	private Button albaVideoAudioCancelbtn;
	/**
	 * Raw values as read, compared with the new values on save; a null one makes the trim in setup
	 * or save throw, which is caught.
	 */
	private String drivingStr;
	private String parkingStr;
	private String voiceStr;
	private Spinner drive_sp;
	private Spinner parking_sp;
	private RadioGroup voice_radio_btn;
	private String speakerStr;
	private Spinner speaker_sp;
	
	private String driving_quality = "DRIVING_QUALITY";
	private String parking_quality = "PARKING_QUALITY";
	private String voice_rec = "VOICE_REC";
	private String speaker_volume = "SPEAKER_VOLUME";
	
	private UsbBroadcast albaVideoAudioBroad = new UsbBroadcast();
	protected void onCreate(Bundle savedInstance ){
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.albavideoaudiosetup);
		
		try {
			drivingStr = setupAlbaVideoAudio.getINI(albaVideoAudioSection, driving_quality);
			parkingStr = setupAlbaVideoAudio.getINI(albaVideoAudioSection, parking_quality);
			voiceStr = setupAlbaVideoAudio.getINI(albaVideoAudioSection, voice_rec);
			speakerStr = setupAlbaVideoAudio.getINI(albaVideoAudioSection, speaker_volume);
			// Both quality lists have the same two entries, so stored "0" means the first label
			// and "1" the second for driving and parking alike.
			String[] driveArr = {getResources().getString(R.string.UPPER),
					      getResources().getString(R.string.BELOW) };
			String[] parkingArr = {getResources().getString(R.string.UPPER),
				      getResources().getString(R.string.BELOW) }; 
			
			String[] speakerArr = {getResources().getString(R.string.MUTE),
				      getResources().getString(R.string.STEP1),
				      getResources().getString(R.string.STEP2),
				      getResources().getString(R.string.STEP3) }; 
			ArrayAdapter<String> driveAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,driveArr);
			driveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			drive_sp = (Spinner) findViewById(R.id.drive_spin);
			drive_sp.setAdapter(driveAdapter);
			
			// Only trimmed "0" or "1" changes the selection; other stored text keeps position 0.
			if(drivingStr.trim().equals("0")){
				drive_sp.setSelection(0);
			}else if(drivingStr.trim().equals("1")){
				drive_sp.setSelection(1);
			}
			
			ArrayAdapter<String> parkAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,parkingArr);
			parkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			parking_sp = (Spinner) findViewById(R.id.parking_spin);
			parking_sp.setAdapter(parkAdapter);
			
			if(parkingStr.trim().equals("0")){
				parking_sp.setSelection(0);
			}else if(parkingStr.trim().equals("1")){
				parking_sp.setSelection(1);
			}
			
			voice_radio_btn = (RadioGroup)findViewById(R.id.voice_rec_btn);
			// "1" checks the use button and "0" the not-use button; anything else leaves the
			// layout's default.
			if(voiceStr.trim().equals("1")){
				voice_radio_btn.check(R.id.voice_rec_use);
			}else if(voiceStr.trim().equals("0")){
				voice_radio_btn.check(R.id.voice_rec_not_use);
			}
			
			ArrayAdapter<String> speakAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,speakerArr);
			speakAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			speaker_sp = (Spinner) findViewById(R.id.speaker_spin);
			speaker_sp.setAdapter(speakAdapter);
			
			// Steps map one to one, from "0" selecting the first entry to "3" selecting the
			// fourth.
			if(speakerStr.trim().equals("0")){
				speaker_sp.setSelection(0);
			}else if(speakerStr.trim().equals("1")){
				speaker_sp.setSelection(1);
			}else if(speakerStr.trim().equals("2")){
				speaker_sp.setSelection(2);
			}else if(speakerStr.trim().equals("3")){
				speaker_sp.setSelection(3);
			}
			
		} catch (Exception e) {
			// Any exception stops the remaining widget setup and is only printed; the buttons
			// below are wired regardless, and a save with an unset widget throws inside the save's
			// own try block.
			e.printStackTrace();
		}
		
		albaVideoAudioConfirmbtn = (Button) findViewById(R.id.albavideoaudioConfirmbutton);
		albaVideoAudioConfirmbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				saveAlbaVideoAudioSetup();
				finish();
			}
		});
		
		albaVideoAudioCancelbtn = (Button) findViewById(R.id.albavideoaudioCancelbutton);
		albaVideoAudioCancelbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	public void saveAlbaVideoAudioSetup(){
		try {
			// Each key is written first and then compared, so every confirm writes all four keys
			// even when nothing changed.
			String driveVal = String.valueOf(drive_sp.getSelectedItemPosition());
			Log.i("ji", "driveVal : "+driveVal);
			setupAlbaVideoAudio.setINI(albaVideoAudioSection, driving_quality, driveVal);
			
			// Example: stored "1" with the first entry now selected gives driveVal "0", so
			// is_change becomes true; it is never reset here.
			if(!driveVal.equals(drivingStr.trim())){
				AlbaOptionActivity.is_change = true;
			}
			
			String parkingVal = String.valueOf(parking_sp.getSelectedItemPosition());
			Log.i("ji", "parkingVal : "+parkingVal);
			setupAlbaVideoAudio.setINI(albaVideoAudioSection, parking_quality, parkingVal);
			
			if(!parkingVal.equals(parkingStr.trim())){
				AlbaOptionActivity.is_change = true;
			}
						
			String audioVal;
			// No checked button counts as "0".
			if(voice_radio_btn.getCheckedRadioButtonId() == R.id.voice_rec_use){
				audioVal = ("1");
				setupAlbaVideoAudio.setINI(albaVideoAudioSection, voice_rec, audioVal);
			}else{
				audioVal = ("0");
				setupAlbaVideoAudio.setINI(albaVideoAudioSection, voice_rec, audioVal);
			}
			if(!audioVal.equals(voiceStr.trim())){
				AlbaOptionActivity.is_change = true;
			}
			
			// Position 3 is written as "3", the same digit format onCreate reads back.
			String speakerVal = String.valueOf(speaker_sp.getSelectedItemPosition());
			Log.i("ji", "speakerVal : "+speakerVal);
			setupAlbaVideoAudio.setINI(albaVideoAudioSection, speaker_volume, speakerVal);
			
			if(!speakerVal.equals(speakerStr.trim())){
				AlbaOptionActivity.is_change = true;
			}
			// The toast needs is_wifi_setup false and is_change true, so a change flagged by an
			// earlier screen also shows it.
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
		// Registered here and removed in onPause so the receiver exists only while the screen is
		// resumed; the "file" scheme lets the filter match media broadcasts, which carry a file
		// URI.
		registerReceiver(albaVideoAudioBroad, filter);
	}

	protected void onPause() {
		super.onPause();

		unregisterReceiver(albaVideoAudioBroad);
	}
}
