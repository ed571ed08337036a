/*
 * Edits three settings in section BATTERY of the setup file: a voltage THRESHOLD, a TIMEOUT in
 * hours and an on/off CUTOFF flag. onCreate reads the three strings, fills two spinners with fixed
 * labels, selects the entries whose numeric part matches, and sets a checkbox whose checked state
 * is the inverse of CUTOFF. While the box is checked, onCheckedChanged disables both spinners. The
 * confirm button turns the widget states back into values, writes all three, sets
 * OptionActivity.is_change for each that differs from what was read, and closes the screen; a
 * UsbBroadcast receiver is held only between onResume and onPause.
 */
package com.tordetec.nguard.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.Toast;

import com.tordetec.nguard.R;
import com.tordetec.nguard.util.UsbBroadcast;

import java.util.ArrayList;

public class BlockVoltage extends Activity implements OnCheckedChangeListener{
	private CheckBox discharge_check;
	private Spinner time_sp, voltg_sp;
	private Button dischargeConfirmbtn;
	private Button dischargeCancelbtn;
	/**
	 * Used only for the reads in onCreate; every write in saveDischargeSetup opens a new SetupFile
	 * on the same path and name.
	 */
	SetupFile setupBlockvoltage = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	private String batterySection = "BATTERY";
	private String thresholdKey = "THRESHOLD";
	private String timeoutKey = "TIMEOUT";
	private String cutoffKey = "CUTOFF";
	private String timeoutStr;
	private String thresholdStr;
	private String cutoffStr;
	private UsbBroadcast blockBroad = new UsbBroadcast();
	
    protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blockvoltage);

  		try{			
			thresholdStr = setupBlockvoltage.getINI(batterySection, thresholdKey);
			timeoutStr = setupBlockvoltage.getINI(batterySection, timeoutKey);
			cutoffStr = setupBlockvoltage.getINI(batterySection, cutoffKey);

			// Each label starts with the stored value followed by a space, which
			// saveDischargeSetup relies on to turn a selected label back into the value.
			String[] voltgstr = {"11.5 V", "11.7 V", "11.9 V", "12.1 V"};
			ArrayList<String> voltagelist = new ArrayList<String>();
			String[] timestr = {"6 hours", "12 hours", "24 hours", "48 hours"};
			ArrayList<String> timelist = new ArrayList<String>();

			for(int i=0; i<voltgstr.length; i++){
				voltagelist.add(voltgstr[i]);
			}
			for(int i=0; i<timestr.length; i++){
				timelist.add(timestr[i]);
			}
			
			discharge_check = (CheckBox) findViewById(R.id.dischargecheck);
			// The listener is attached before the spinners are looked up, but it first fires from
			// setChecked further down, by which point both spinners are assigned.
			discharge_check.setOnCheckedChangeListener(this);
			
			// adapter for spinner
			ArrayAdapter<String> voltgAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, voltagelist);
			voltgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			voltg_sp = (Spinner) findViewById(R.id.block_voltg_spin);
			voltg_sp.setAdapter(voltgAdapter);
			// A stored value outside the four labels leaves the spinner on its first entry, so a
			// later save would write 11.5; the timeout spinner likewise falls back to 6.
			if(thresholdStr.trim().equals("11.5")) voltg_sp.setSelection(0);
			else if(thresholdStr.trim().equals("11.7")) voltg_sp.setSelection(1);
			else if(thresholdStr.trim().equals("11.9")) voltg_sp.setSelection(2);
			else if(thresholdStr.trim().equals("12.1")) voltg_sp.setSelection(3);

			// adapter for spinner
			ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timelist);
			timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			time_sp = (Spinner) findViewById(R.id.block_time_spin);
			time_sp.setAdapter(timeAdapter);
			if(timeoutStr.trim().equals("6")) time_sp.setSelection(0);
			else if(timeoutStr.trim().equals("12")) time_sp.setSelection(1);
			else if(timeoutStr.trim().equals("24")) time_sp.setSelection(2);
			else if(timeoutStr.trim().equals("48")) time_sp.setSelection(3);

			// The mapping is inverted: CUTOFF ON leaves the box clear and OFF checks it;
			// setChecked(true) notifies the listener, which then disables the spinners.
			if(cutoffStr.trim().equals("ON")) discharge_check.setChecked(false);
			else if(cutoffStr.trim().equals("OFF")) discharge_check.setChecked(true);

  		}
  		catch(Exception e){
  			e.printStackTrace();
  		}
		dischargeConfirmbtn = (Button) findViewById(R.id.dischargeConfirmbutton);
		dischargeConfirmbtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				saveDischargeSetup();
				finish();
			}
		});

		dischargeCancelbtn = (Button) findViewById(R.id.dischargeCancelbutton);
		dischargeCancelbtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});

    }

	public void saveDischargeSetup(){
		try{
			String cutoffValue;
			// A checked box stores OFF and a clear one ON, matching the inverted reading in
			// onCreate.
			if(discharge_check.isChecked()) {
				cutoffValue = "OFF";
				SetupFile cutOff = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	        	cutOff.setINI(batterySection, cutoffKey, cutoffValue);
			}
			else {
				cutoffValue = "ON";
				SetupFile cutOff = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	        	cutOff.setINI(batterySection, cutoffKey, cutoffValue);
			}
			// Each of the three values is compared with what onCreate read; is_change is only ever
			// set here, never cleared.
			if(!cutoffValue.equals(cutoffStr.trim())) OptionActivity.is_change = true;

			int voltagePosition = voltg_sp.getSelectedItemPosition();
        	Log.i("==============", ""+voltagePosition);
        	// Keeps the first four characters of the label, e.g. "11.7 V" becomes "11.7"; this
        	// fits every voltage label because each number is four characters long.
        	String thresholdValue = voltg_sp.getItemAtPosition(voltagePosition).toString().substring(0, 4);
        	Log.i("==============", thresholdValue);
        	SetupFile threshold = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
        	threshold.setINI(batterySection, thresholdKey, thresholdValue);
			if(!thresholdValue.equals(thresholdStr.trim())) OptionActivity.is_change = true;

        	int timePosition = time_sp.getSelectedItemPosition();
        	Log.i("==============", ""+timePosition);
        	// Keeps the text before the first space, e.g. "24 hours" becomes "24"; hour counts
        	// have one or two digits, so a fixed-length cut like the voltage one would not work.
        	String timeoutValue = time_sp.getItemAtPosition(timePosition).toString().split(" ")[0];
        	Log.i("==============", timeoutValue);
        	SetupFile timeOut = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
        	timeOut.setINI(batterySection, timeoutKey, timeoutValue);
			if(!timeoutValue.equals(timeoutStr.trim())) OptionActivity.is_change = true;
			
			// The toast shows only when OptionActivity.is_wifi_setup is false and some change is
			// flagged, here or earlier through the shared flag.
			if(!OptionActivity.is_wifi_setup && OptionActivity.is_change) Toast.makeText(BlockVoltage.this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId())
        {
        case R.id.dischargecheck:
        	// Enabled state follows the box; the spinner selections are still written on confirm
        	// whether or not they are enabled.
        	if(discharge_check.isChecked()){
        		voltg_sp.setEnabled(false);
        		time_sp.setEnabled(false);
        	}
        	else{
        		voltg_sp.setEnabled(true);
        		time_sp.setEnabled(true);
        	}
        	break;
        }
	}

	protected void onResume(){
		super.onResume();
		
		IntentFilter intent = new IntentFilter();
		intent.addAction(Intent.ACTION_MEDIA_EJECT);
		intent.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intent.addDataScheme("file");
		// Registered here and removed in onPause, so the receiver hears media mount and eject
		// events for file URIs only while this screen is resumed.
		registerReceiver(blockBroad, intent);
	}
	
	protected void onPause(){
		super.onPause();
		
		unregisterReceiver(blockBroad);
	}
}
