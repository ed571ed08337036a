/*
 * Lets the user edit a stored device's address, port, site ID and password, and writes the changes
 * back to the database. onCreate loads the layout, binds the views and opens a DBHandler that
 * onDestroy closes. Every onResume reads the device's row again and refills the fields. The button
 * listener validates the input, updates the same row keyed by device name, then closes the screen.
 */
package com.tordetec.nguard.liveviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordetec.nguard.DBHandler;
import com.tordetec.nguard.Device_Info;
import com.tordetec.nguard.R;

public class DeviceModify_Activity extends Activity
{
	private String device_name;
	private Intent getIntentDeviceName;

	private Device_Info device_info;
	private DBHandler dbHandler;

	private TextView et_device_Name;
	private EditText et_ip_Addr;
	private EditText et_port;
	private EditText et_site_id;
	private EditText et_site_passwd;
	private EditText et_ch;
	private Button btn_modify;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		setTitle(getResources().getString(R.string.EDIT_DEVICE));
		
		// The narrower layout is used when the screen is no wider than the width constant in
		// SelectedDeviceInfor, including when it is exactly equal to it.
		if (getDisplayWidth() <= SelectedDeviceInfor.OPTIMUS_ONE_WIDTH)
		{ 
			setContentView(R.layout.devicemodify_320);
		}
		else
		{
			setContentView(R.layout.devicemodify);
		}

		// The launching intent must carry a "device_name" extra; that name keys both the read in
		// onResume and the update on save.
		getIntentDeviceName	= getIntent();

		device_name = getIntentDeviceName.getExtras().get("device_name").toString();

		device_info = new Device_Info();
		
		// This handle is shared by onResume and the click listener and stays open until onDestroy
		// closes it.
		dbHandler = DBHandler.open(DeviceModify_Activity.this);

		et_device_Name	= (TextView) findViewById(R.id.et_dev_name);
		et_ip_Addr	= (EditText) findViewById(R.id.et_ip_addr);
		et_port	= (EditText) findViewById(R.id.et_port);
		et_site_id = (EditText) findViewById(R.id.et_site_id);
		et_site_passwd	= (EditText) findViewById(R.id.et_site_passwd);
		btn_modify	= (Button)findViewById(R.id.btn_modify);
		btn_modify.setOnClickListener(mClickListener);
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		
			switch(v.getId())
			{
			case R.id.btn_modify:
			
				String addr = et_ip_Addr.getText().toString();
				int port;

				String site_id = et_site_id.getText().toString();
				String site_pw = et_site_passwd.getText().toString();

				try
				{
					// The port is parsed before any other check, so a non-numeric port such as
					// "abc" shows the ERR_6 toast even when the address is also empty.
					port = Integer.parseInt(et_port.getText().toString());	
				
					if (addr.length() < 1)
					{
						Toast.makeText(DeviceModify_Activity.this,
							getResources().getString(R.string.DEVICE_ADD_ERR_2),
							Toast.LENGTH_SHORT).show();
						return;
					}

					// A negative port such as "-5" parses without error and is rejected here with
					// the ERR_3 toast.
					if (port <= 0)
					{
						Toast.makeText(DeviceModify_Activity.this,
							getResources().getString(R.string.DEVICE_ADD_ERR_3),
							Toast.LENGTH_SHORT).show();
						return;
					}

					if (site_id.length() < 1)
					{
						Toast.makeText(DeviceModify_Activity.this,
							getResources().getString(R.string.DEVICE_ADD_ERR_4),
							Toast.LENGTH_SHORT).show();
						return;
					}
					
					if (site_pw.length() < 1)
					{
						Toast.makeText(DeviceModify_Activity.this,
							getResources().getString(R.string.DEVICE_ADD_ERR_5),
							Toast.LENGTH_SHORT).show();
						return;
					}	

					device_info.setDeviceName(device_name);
					device_info.setIP_Addr(addr);
					device_info.setPort(port);
					device_info.setSiteID(site_id);
					device_info.setSitePasswd(site_pw);
					// The channel count is always stored as 16; no field on this screen supplies
					// it.
					device_info.setCH_No(16);

					
					// The boolean result is only logged; the completion toast and finish() run
					// whatever it returns.
					Boolean querybool =
						dbHandler.deviceUpdate(
							device_info.getDeviceName(),
							device_info.getIP_Addr(), 
							device_info.getPort(), 
							device_info.getSiteID(), 
							device_info.getSitePassword(),
							device_info.getCH());
					Log.i("ss", "UpdateQuery : " + querybool);
			
					Toast.makeText(DeviceModify_Activity.this, 
							getResources().getString(R.string.EDIT_COMPLETE),
							Toast.LENGTH_SHORT).show();
					finish();	
			
				}
				catch (NumberFormatException e)
				{						
					Toast.makeText(DeviceModify_Activity.this,
								getResources().getString(R.string.DEVICE_ADD_ERR_6),
								Toast.LENGTH_SHORT).show();
				}
				break;
			}
			
		}
	};

	@Override
	protected void onResume() {
		super.onResume();		

		// Because this runs on every resume, any unsaved edits are replaced by the stored values
		// when the user comes back to this screen.
		Cursor cor = dbHandler.getDeviceInfo(device_name);
		String ipAddr = cor.getString(0);
		int port = cor.getInt(1);
		String site_ID = cor.getString(2);
		String site_Passwd = cor.getString(3);
		cor.close();

		device_info.setDeviceName(device_name);
		device_info.setIP_Addr(ipAddr);
		device_info.setPort(port);
		device_info.setSiteID(site_ID);
		device_info.setSitePasswd(site_Passwd);
		device_info.setCH_No(16);
		
		
		et_device_Name.setText(device_name);
		et_ip_Addr.setText(ipAddr);
		et_port.setText(port + "");
		et_site_id.setText(site_ID);
		et_site_passwd.setText(site_Passwd);	
	}


	/**
	 * Returns the default display's width in pixels; onCreate uses it to pick the layout.
	 */
	public int getDisplayWidth()
	{
	    	WindowManager mManager =	(WindowManager) getSystemService(Context.WINDOW_SERVICE);
	   	Display mDisplay = mManager.getDefaultDisplay(); 
		return mDisplay.getWidth();	
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the handler opened in onCreate.
		dbHandler.close();
	}

}
