/*
 * Edits the WIFI/TIMEOUT entry of the SD settings file through a four-item spinner. The stored
 * value is read when the screen is built and written back on confirm. Each spinner position maps
 * by index to a fixed value in `timeStr`. A difference from the loaded value sets the shared
 * `OptionActivity.is_change` flag, and the save toast follows the same rule as the video screen.
 */
package com.tordetec.nguard.sdsetup;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.tordetec.nguard.R;

public class WiFiSetup extends Activity {

	private Spinner wifispinner;	
	private SetupFile wifisetup = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	private String wifiSection = "WIFI";
	private String wifiKey = "TIMEOUT";
	private String[] timeStr;
	private String[] timeSpinnerStr;
	private String wifisetupStr;
	private Button wifiConfirmbtn, wificancelbtn;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.wifisetup);
		
		wifiConfirmbtn = (Button)this.findViewById(R.id.wifiConfirmbutton);
		wificancelbtn = (Button)this.findViewById(R.id.wifiCancelbutton);		
		
		// File values, paired by index with the localized labels below: position 2 shows the H1
		// label and writes "60".
		timeStr = new String[] { "0", "30", "60", "120" };
		timeSpinnerStr = new String[] { 
				this.getResources().getString(R.string.NOW),
				this.getResources().getString(R.string.M30), 
				this.getResources().getString(R.string.H1),
				this.getResources().getString(R.string.H2) 
				};
		wifispinner = (Spinner) this.findViewById(R.id.wifi_spin);
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, timeSpinnerStr);
		timeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wifispinner.setAdapter(timeAdapter);
		
		// Called after the adapter is set, so the selection index refers to a filled list.
		getWiFiSetting();
		
		wifiConfirmbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWiFiSetting();
				WiFiSetup.this.finish();
			}
		});
		
		wificancelbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WiFiSetup.this.finish();
			}
		});		
	}
	
	public void getWiFiSetting()
	{
		try 
		{
			// A value that matches none of the four entries leaves the spinner on its first item.
			// Read errors are ignored.
			wifisetupStr = wifisetup.getINI(wifiSection, wifiKey);
			if(wifisetupStr.trim().equals(timeStr[0]))
				wifispinner.setSelection(0);
			else if(wifisetupStr.trim().equals(timeStr[1]))
				wifispinner.setSelection(1);
			else if(wifisetupStr.trim().equals(timeStr[2]))
				wifispinner.setSelection(2);
			else if(wifisetupStr.trim().equals(timeStr[3]))
				wifispinner.setSelection(3);
		} 
		catch (Exception e) 
		{
		}
		
	}
	
	public void setWiFiSetting()
	{
		try 
		{
			int selectedPosition = wifispinner.getSelectedItemPosition();
			String wifistr = null;
			// Maps the position back to the stored value; position 1 writes "30".
			if(selectedPosition == 0) wifistr = "0";
			if(selectedPosition == 1) wifistr = "30";
			if(selectedPosition == 2) wifistr = "60";
			if(selectedPosition == 3) wifistr = "120";
			
			Log.i("ji","wifistr : " + wifistr);
			wifisetup.setINI(wifiSection, wifiKey, wifistr);
			
			// Compared with the text read in getWiFiSetting. The flag is only ever raised here,
			// never cleared.
			if(!wifistr.equals(wifisetupStr.trim())) OptionActivity.is_change = true;
			
			// The toast appears only outside the WiFi setup flow and only if something changed.
			if(!OptionActivity.is_wifi_setup)
			{
				if(OptionActivity.is_change)
					Toast.makeText(WiFiSetup.this,getResources().getString(R.string.SAVE),
							Toast.LENGTH_SHORT).show();
			}
		} 
		catch (Exception e) 
		{
		} 		
	}
}
