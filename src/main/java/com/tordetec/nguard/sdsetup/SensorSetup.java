/*
 * Edits the GSENSOR and MOTION sections of the option INI file through seven seek bars. onCreate
 * binds the widgets and, when the option file exists, setInitStateBar reads the stored values
 * through SetupFile, keeps the raw strings in fields and positions the bars and labels. As a bar
 * moves, onProgressChanged keeps its label in step. On confirm, saveSensorSetup writes the values
 * back key by key and sets the shared OptionActivity.is_change flag when any value differs from
 * the stored string. The UsbBroadcast receiver is registered only between onResume and onPause.
 */
package com.tordetec.nguard.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.tordetec.nguard.R;
import com.tordetec.nguard.util.UsbBroadcast;

public class SensorSetup extends Activity implements OnSeekBarChangeListener{
	/**
	 * Used only for reading in setInitStateBar; saveSensorSetup creates its own SetupFile for each
	 * key it writes.
	 */
	private SetupFile setupSensor = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	
	private SeekBar drive_up_down,drive_left_right,drive_front_back;
	private SeekBar parking_up_down,parking_left_right,parking_front_back;
	private SeekBar motion_Sensor;
	
	private TextView drive_ud_txt,drive_lr_txt,drive_fb_txt;
	private TextView parking_ud_txt,parking_lr_txt,parking_fb_txt,parking_ms_txt;
	
	private Button sensorConfirmbtn,sensorCancelbtn;
	
	/**
	 * Section and key names in the INI file. The *_Str fields hold the raw values read by
	 * setInitStateBar, and saveSensorSetup compares the new values against them.
	 */
	private String sensorSection = "GSENSOR";
	private String parking_x_Key = "PARKING_X",park_x_Str;
	private String parking_y_Key = "PARKING_Y",park_y_Str;
	private String parking_z_Key = "PARKING_Z",park_z_Str;
	private String driving_x_Key = "DRIVING_X",drive_x_Str;
	private String driving_y_Key = "DRIVING_Y",drive_y_Str;
	private String driving_z_Key = "DRIVING_Z",drive_z_Str;
	
	private String motionSection = "MOTION";
	private String motionKey = "THRESHOLD",thresholdStr;
			
	private UsbBroadcast sensorBroad = new UsbBroadcast();
	
	@Override
	protected void onCreate(Bundle savedInstance) 
	{
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sensorsetup);
			
			// Seek bars and labels are bound and filled only when the option file exists;
			// otherwise those fields stay null.
			if(OptionActivity.optioniniFile.exists()){
				try {
					drive_up_down=(SeekBar)findViewById(R.id.drive_ud);
					drive_left_right=(SeekBar)findViewById(R.id.drive_lr);
					drive_front_back=(SeekBar)findViewById(R.id.drive_fb);
					parking_up_down=(SeekBar)findViewById(R.id.parking_ud);
					parking_left_right=(SeekBar)findViewById(R.id.parking_lr);
					parking_front_back=(SeekBar)findViewById(R.id.parking_fb);
					motion_Sensor=(SeekBar)findViewById(R.id.motion_sensor);
					
					// All seven bars share this activity as listener, and onProgressChanged tells
					// them apart by view id.
					drive_up_down.setOnSeekBarChangeListener(SensorSetup.this);
					drive_left_right.setOnSeekBarChangeListener(SensorSetup.this);
					drive_front_back.setOnSeekBarChangeListener(SensorSetup.this);
					parking_up_down.setOnSeekBarChangeListener(SensorSetup.this);
					parking_left_right.setOnSeekBarChangeListener(SensorSetup.this);
					parking_front_back.setOnSeekBarChangeListener(SensorSetup.this);
					motion_Sensor.setOnSeekBarChangeListener(SensorSetup.this);
					
					drive_ud_txt=(TextView)findViewById(R.id.drive_up_down_txt);
					drive_lr_txt=(TextView)findViewById(R.id.drive_left_right_txt);
					drive_fb_txt=(TextView)findViewById(R.id.drive_front_back_txt);
					parking_ud_txt=(TextView)findViewById(R.id.parking_up_down_txt);
					parking_lr_txt=(TextView)findViewById(R.id.parking_left_right_txt);
					parking_fb_txt=(TextView)findViewById(R.id.parking_front_back_txt);
					parking_ms_txt=(TextView)findViewById(R.id.parking_motion_sensor_txt);
					
					// Must run after every bar and label above is bound, since it sets all of them
					// directly.
					setInitStateBar();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		sensorConfirmbtn=(Button)findViewById(R.id.sensorConfirmbutton);
		sensorConfirmbtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				saveSensorSetup();
				finish();		
			}
		});
		
		sensorCancelbtn=(Button)findViewById(R.id.sensorCancelbutton);
		sensorCancelbtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {				
				// Cancel only finishes, so nothing moved on screen is written to the file.
				finish();		
			}
		});
	}
	
    /**
     * Writes the six axis values and the motion threshold back to the file. It raises
     * OptionActivity.is_change for any value that differs from what setInitStateBar read. Axis
     * values come from the label texts, which hold progress+1, so a bar at progress 4 is written
     * as "5". Each setINI call rewrites the whole file, so the keys are saved one after another,
     * each through a fresh SetupFile. The flag is only set here, never cleared.
     */
    public void saveSensorSetup(){
    	try {
    		String drive1,drive2,drive3;
    		String parking1,parking2,parking3;
    		String motionValue;
    		
    		SetupFile setupSensorDrive1 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
    		drive1 = drive_ud_txt.getText().toString();
			setupSensorDrive1.setINI(sensorSection, driving_x_Key,drive1);
			// Compares against the trimmed stored string, so " 5" in the file and "5" on screen
			// count as unchanged.
			if(!drive1.equals(drive_x_Str.trim())){
				OptionActivity.is_change = true;
			}
			
			SetupFile setupSensorDrive2 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			drive2 = drive_lr_txt.getText().toString();
			setupSensorDrive2.setINI(sensorSection, driving_y_Key,drive2);
			if(!drive2.equals(drive_y_Str.trim())){
				OptionActivity.is_change = true;
			}
			SetupFile setupSensorDrive3 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			drive3 = drive_fb_txt.getText().toString();
			setupSensorDrive3.setINI(sensorSection, driving_z_Key,drive3);
			if(!drive3.equals(drive_z_Str.trim())){
				OptionActivity.is_change = true;
			}
			SetupFile setupSensorParking1 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
    		parking1 = parking_ud_txt.getText().toString();
			setupSensorParking1.setINI(sensorSection, parking_x_Key, parking1);
			if(!parking1.equals(park_x_Str.trim())){
				OptionActivity.is_change = true;
			}
			SetupFile setupSensorParking2 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			parking2 = parking_lr_txt.getText().toString();
			setupSensorParking2.setINI(sensorSection, parking_y_Key, parking2);
			if(!parking2.equals(park_y_Str.trim())){
				OptionActivity.is_change = true;
			}
			SetupFile setupSensorParking3 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			parking3 = parking_fb_txt.getText().toString();
			setupSensorParking3.setINI(sensorSection, parking_z_Key, parking3);
			if(!parking3.equals(park_z_Str.trim())){
				OptionActivity.is_change = true;
			}
			
			Log.i("===================", drive1);
			Log.i("===================", drive2);
			Log.i("===================", drive3);
			Log.i("===================", parking1);
			Log.i("===================", parking2);
			Log.i("===================", parking3);
			
			// The threshold is taken from the bar position, not the label. The label holds a
			// localized string, while the file needs OFF, LOW, NORMAL or HIGH.
			motionValue = getInitMotionSensor();
			Log.i("===================", motionValue);
			SetupFile setupSensorMotion = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			setupSensorMotion.setINI(motionSection, motionKey, motionValue);
			if(!motionValue.equals(thresholdStr.trim())){
				OptionActivity.is_change = true;
			}
			
			// The toast appears only outside the wifi setup flow, and only if this save or an
			// earlier one set is_change.
			if(!OptionActivity.is_wifi_setup){
				if(OptionActivity.is_change == true){
					Toast.makeText(SensorSetup.this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
	    		}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
	
	/**
	 * Loads the stored values and maps them onto the bars. Each axis bar has range 0..9 for stored
	 * values 1..10, so a stored "7" becomes progress 6 and label 7.
	 */
	public void setInitStateBar(){
		park_x_Str = setupSensor.getINI(sensorSection, parking_x_Key);
		park_y_Str = setupSensor.getINI(sensorSection, parking_y_Key);
		park_z_Str = setupSensor.getINI(sensorSection, parking_z_Key);
		drive_x_Str = setupSensor.getINI(sensorSection, driving_x_Key);
		drive_y_Str = setupSensor.getINI(sensorSection, driving_y_Key);
		drive_z_Str = setupSensor.getINI(sensorSection, driving_z_Key);
			
		thresholdStr = setupSensor.getINI(motionSection, motionKey);
		
		// A value that is not a number throws here. onCreate catches the exception, so the
		// remaining bars keep their defaults.
		int drive_x_Int = Integer.parseInt(drive_x_Str.trim());
		int drive_y_Int = Integer.parseInt(drive_y_Str.trim());
		int drive_z_Int = Integer.parseInt(drive_z_Str.trim());
		
		int park_x_Int = Integer.parseInt(park_x_Str.trim());
		int park_y_Int = Integer.parseInt(park_y_Str.trim());
		int park_z_Int = Integer.parseInt(park_z_Str.trim());
		
		// setMax comes before setProgress because SeekBar clamps progress to the current maximum.
		drive_up_down.setMax(9);
		drive_up_down.setProgress(drive_x_Int-1);
		drive_left_right.setMax(9);
		drive_left_right.setProgress(drive_y_Int-1);
		drive_front_back.setMax(9);
		drive_front_back.setProgress(drive_z_Int-1);
		parking_up_down.setMax(9);
		parking_up_down.setProgress(park_x_Int-1);
		parking_left_right.setMax(9);
		parking_left_right.setProgress(park_y_Int-1);
		parking_front_back.setMax(9);
		parking_front_back.setProgress(park_z_Int-1);
	
		// Labels are set straight from the stored numbers; after that, onProgressChanged keeps
		// them equal to progress+1.
		drive_ud_txt.setText(new StringBuilder().append(drive_x_Int));
		drive_lr_txt.setText(new StringBuilder().append(drive_y_Int));
		drive_fb_txt.setText(new StringBuilder().append(drive_z_Int));
		parking_ud_txt.setText(new StringBuilder().append(park_x_Int));
		parking_lr_txt.setText(new StringBuilder().append(park_y_Int));
		parking_fb_txt.setText(new StringBuilder().append(park_z_Int));
		
		// The motion bar has four positions, 0 to 3, for OFF, LOW, NORMAL and HIGH. Any other
		// stored text leaves the bar and its label untouched.
		motion_Sensor.setMax(3);
		if(thresholdStr.trim().equals("OFF")){
			motion_Sensor.setProgress(0);
			setInitMotionSensor();
		}else if(thresholdStr.trim().equals("LOW")){
			motion_Sensor.setProgress(1);
			setInitMotionSensor();
		}else if(thresholdStr.trim().equals("NORMAL")){
			motion_Sensor.setProgress(2);
			setInitMotionSensor();
		}else if(thresholdStr.trim().equals("HIGH")){
			motion_Sensor.setProgress(3);
			setInitMotionSensor();
		}
	}
	
	/**
	 * Shows the localized name for the motion bar position. It is called both on load and from
	 * onProgressChanged.
	 */
	public void setInitMotionSensor(){
		if(motion_Sensor.getProgress()==0){
			parking_ms_txt.setText(getResources().getString(R.string.NOT_USE));
		}else if(motion_Sensor.getProgress()==1){
			parking_ms_txt.setText(getResources().getString(R.string.LOW));
		}else if(motion_Sensor.getProgress()==2){
			parking_ms_txt.setText(getResources().getString(R.string.MEDIUM));
		}else if(motion_Sensor.getProgress()==3){
			parking_ms_txt.setText(getResources().getString(R.string.HIGH));
		}
	}
	
	/**
	 * Maps the bar position back to the text stored in the file, the reverse of the mapping in
	 * setInitStateBar. It returns null only for a position outside 0..3.
	 */
	public String getInitMotionSensor(){
		String str = null;
		if(motion_Sensor.getProgress()==0){
			str = "OFF";
		}else if(motion_Sensor.getProgress()==1){
			str = "LOW";
		}else if(motion_Sensor.getProgress()==2){
			str = "NORMAL";
		}else if(motion_Sensor.getProgress()==3){
			str = "HIGH";
		}
		return str;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Bar progress is zero-based, so labels show progress+1: moving a bar to 9 shows 10.
		switch(seekBar.getId()){
		case R.id.drive_ud:
			drive_ud_txt.setText(new StringBuilder().append(progress+1));
			break;
		case R.id.drive_lr:
			drive_lr_txt.setText(new StringBuilder().append(progress+1));
			break;
		case R.id.drive_fb:
			drive_fb_txt.setText(new StringBuilder().append(progress+1));
			break;
		case R.id.parking_ud:
			parking_ud_txt.setText(new StringBuilder().append(progress+1));
			break;
		case R.id.parking_lr:
			parking_lr_txt.setText(new StringBuilder().append(progress+1));
			break;
		case R.id.parking_fb:
			parking_fb_txt.setText(new StringBuilder().append(progress+1));
			break;
		case R.id.motion_sensor:
			setInitMotionSensor();
			break;
		default:
			break;
		}		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Listens for media eject and mount events. The file data scheme is needed for the filter
		// to match these intents, which carry a file data URI.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		registerReceiver(sensorBroad, filter);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the register in onResume, so the receiver is active only
		// while the screen is in the foreground.
		unregisterReceiver(sensorBroad);
	}
	
}
