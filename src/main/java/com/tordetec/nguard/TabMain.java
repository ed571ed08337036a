/*
 * Lets the user manage the Wi-Fi devices saved by DBHandler and connect to one of them. The
 * spinner is refilled from the database on create and on resume, and the connect, modify and
 * delete buttons are enabled only while at least one device exists. Modify and delete open managed
 * dialogs keyed by the DLG_ constants. Connect reads the selected device's row into the static
 * connection_info, starts wifi.connect and shows a non-cancelable wait dialog. The WiFiScan
 * callback closes that dialog and records whether the connection succeeded, and onDestroy closes
 * the database and stops the WiFiScan checker.
 */
package com.tordetec.nguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.tordetec.nguard.ftpfileview.WiFiScan;
import com.tordetec.nguard.ftpfileview.WiFiScanActivity;

import java.util.ArrayList;

public class TabMain extends Activity implements View.OnClickListener {
	
	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog for each one.
	 */
	static final int DLG_DELETE = 1;
	static final int DLG_EDIT = 2;
	static final int DLG_WAIT = 3;
	
	/**
	 * Static, so the latest connection state stays reachable from outside this activity; each
	 * onCreate replaces it with a fresh, unconnected object.
	 */
	public static WiFiConnectionInfo connection_info;

	Spinner sp_device;
	ArrayAdapter<String> adapter;
	/**
	 * Backing list of the adapter, which adapter.clear and adapter.add change directly.
	 */
	ArrayList<String> spArrayList;

	WiFiScan wifi;
	Button btn_add;
	Button btn_modify;
	Button btn_delete;
	Button btn_connect;
	
	DBHandler dbHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setContentView(R.layout.tabmain);
	   
	    wifi = new WiFiScan(this);
	    // The callback is registered before any connect call, so a result can never arrive without
	    // a receiver.
	    wifi.setCallback(onWiFiScan);
	    
	    dbHandler = DBHandler.open(this);
	    connection_info = new WiFiConnectionInfo();
	    
	    sp_device = (Spinner) findViewById(R.id.sp_main_device);
		spArrayList = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spArrayList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_device.setAdapter(adapter);
		

		btn_add = (Button) findViewById(R.id.btn_main_add);
		btn_modify = (Button) findViewById(R.id.btn_main_modify);
		btn_delete = (Button) findViewById(R.id.btn_main_delete);
		btn_connect = (Button) findViewById(R.id.btn_main_connect);

		btn_add.setOnClickListener(this);
		btn_modify.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_connect.setOnClickListener(this);
		
		InitDevice();
	super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// Refreshing on resume picks up devices added in WiFiScanActivity after returning from it.
		InitDevice();
		super.onResume();
	}
	
	/**
	 * Rebuilds the spinner from column 1 of every device row. For example, two rows add two names
	 * and enable the controls, and zero rows leave the list empty with the controls disabled.
	 */
	public void InitDevice(){
		
		adapter.clear();
		Cursor c = dbHandler.selectDevice();
		if(c.getCount() > 0){
			// The row is read before moveToNext, so the loop relies on the cursor from
			// selectDevice already sitting on its first row.
			do{
				String device = c.getString(1);
				adapter.add(device);
				
			}while(c.moveToNext());
		
			sp_device.setEnabled(true);
			btn_connect.setEnabled(true);
			btn_modify.setEnabled(true);
			btn_delete.setEnabled(true);

		}else{
			sp_device.setEnabled(false);
			btn_connect.setEnabled(false);
			btn_modify.setEnabled(false);
			btn_delete.setEnabled(false);
		}
		c.close();
		
	}
	
	/**
	 * With showDialog, each id is built here once and then reused, so the click listeners read the
	 * spinner selection at the time of the click, not at the time the dialog was built.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DLG_DELETE:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(getResources().getString(R.string.DELETE_QUESTION))
					.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							String device_name = sp_device.getSelectedItem().toString();
							// Deletes by the selected display name, then refreshes the spinner so
							// the removed entry and the button states update.
							dbHandler.deviceDeleteLow(device_name);
							InitDevice();
							Toast.makeText(TabMain.this, getResources().getString(R.string.FILE_DEL_OK), Toast.LENGTH_SHORT).show();

						}
					})
					.setNegativeButton(getResources().getString(R.string.CANCEL), null).create();
			return dialog;

		case DLG_EDIT:
			LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflator.inflate(R.layout.dialog_edit, null); 
			final EditText edt_pwd = (EditText)view.findViewById(R.id.edit_wifi_modify);

			AlertDialog dlg_edit = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
					.setTitle(R.string.app_name).setView(view)
					.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							String new_pwd = edt_pwd.getText().toString();
							String device_name = sp_device.getSelectedItem().toString();

							// Keeps the name as both the old and the new value, stores the typed
							// password, and passes the fixed values 5445, "admin" and 4.
							dbHandler.deviceUpdate(device_name, device_name, 5445, "admin", new_pwd, 4);

						}
					})
					.setNegativeButton(getResources().getString(R.string.CANCEL), null)
					.create();
			return dlg_edit;
			
		case DLG_WAIT:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setTitle(R.string.app_name);
			dlg.setMessage(getResources().getString(R.string.WAIT));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cannot be cancelled by the user; only the WiFiScan callback dismisses it.
			dlg.setCancelable(false);
			return dlg;
		}
		return super.onCreateDialog(id);
	}
	
	
	public void onClick(View v) {
		
		// The handler tells buttons apart by comparing view references, not ids.
		if(v == btn_add){
			Intent i = new Intent(this, WiFiScanActivity.class);
			startActivity(i);
			
		}else if(v == btn_modify){
			
			showDialog(DLG_EDIT);
			
		}else if(v == btn_delete){
			
			showDialog(DLG_DELETE);
			
		}else if(v == btn_connect){		

			String device_name = sp_device.getSelectedItem().toString();
			// Column 0 is used as the network name and column 3 as the password; when no row
			// matches, nothing starts and no wait dialog appears.
			Cursor c = dbHandler.getDeviceInfo(device_name);
			
			if(c.getCount() > 0){
				
				connection_info.device_name = c.getString(0);
				connection_info.pwd = c.getString(3);
				wifi.connect(connection_info.device_name, connection_info.pwd);
				showDialog(DLG_WAIT);
			}
			c.close();
		}
	}
	
	/**
	 * Scan results and timeouts are ignored here; only the connection result is handled. It closes
	 * the wait dialog, shows a toast and records the outcome in connection_info.is_connection.
	 */
	WiFiScan.onCallBackWiFiScan onWiFiScan = new WiFiScan.onCallBackWiFiScan() {
		
		public void onScanInfo(ScanResult info) {

		}
		
		public void onTimeOut() {
			
		}

		public void onConnectionOK(boolean connect) {
			
			if(connect){
				dismissDialog(DLG_WAIT);
				Toast.makeText(TabMain.this, getResources().getString(R.string.WIFI_CONNECT_SUCCESS), Toast.LENGTH_SHORT).show();
				connection_info.is_connection = true;
				
			}else{
				dismissDialog(DLG_WAIT);
				Toast.makeText(TabMain.this, getResources().getString(R.string.WIFI_CONNECT_FAIL2), Toast.LENGTH_LONG).show();
				connection_info.is_connection = false;
			}
		}
	};
	
	/**
	 * Closes the database handle and stops the WiFiScan checker before the activity goes away.
	 */
	protected void onDestroy() {
		dbHandler.close();
		wifi.stopChecker();
		super.onDestroy();
	}
	
	/**
	 * Holds the selected device's name, its password and whether the last connect attempt
	 * succeeded; it starts with empty strings and false.
	 */
	public static class WiFiConnectionInfo{
		public String device_name = "";
		public String pwd = "";
		public boolean is_connection = false;
		
	}
}
