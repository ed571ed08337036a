/*
 * Scans for nearby Wi-Fi networks when the menu item is chosen, lists each result, and asks for a
 * password when a network is tapped. The OK button hands the SSID and password to
 * WiFiScan.connect, and the result comes back through onConnectionOK. On success the network is
 * saved as a device through DBHandler unless its name is already stored; on failure an alert is
 * shown. The password field and SSID label are fields created with the password dialog and read
 * again in the connection callback, so that dialog must exist before a result arrives. Scan
 * results reach the list through the same ArrayList the adapter wraps.
 */
package com.tordetec.nguard.ftpfileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tordetec.nguard.DBHandler;
import com.tordetec.nguard.R;
import com.tordetec.nguard.liveviewer.SoundEffect;

import java.util.ArrayList;

public class WiFiScanActivity extends Activity implements View.OnClickListener {
	
	private TextView tv_title_name;
	private WiFiScan wifi;
	private ListView list_wifi;
	private ImageView iv_searching;
	private Dialog searchDialog;
	/**
	 * Backing list shared with list_adapter; adapter.add appends here, so onItemClick can index it
	 * by the clicked position.
	 */
	private ArrayList<WifiInfo> list_item;
    private WifiAdapter list_adapter;
    private Context context;
    private SoundEffect sound_wifi_on;
	private SoundEffect sound_wifi_fail;
	private DBHandler dbHandler;
	
	/**
	 * Ids for showDialog; onCreateDialog builds each dialog once per id, and onPrepareDialog
	 * refreshes the password dialog before each showing.
	 */
	public static final int DLG_PWD = 1;
	public static final int DLG_WAIT = 2;
	public static final int DLG_ALERT = 3;
	
	ProgressDialog dlg_wait;
	
	/**
	 * Assigned only when DLG_PWD is first created; onPrepareDialog and onConnectionOK read them
	 * afterwards.
	 */
	EditText edt_pwd;
	/**
	 * Set by onItemClick just before DLG_PWD is shown.
	 */
	String select_ssid;
	TextView tv_device;
	CheckBox pswvisible;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.wifiscanactivity);
		
		 tv_title_name = (TextView)findViewById(R.id.title_name);
		 tv_title_name.setText("Wi-Fi");

		iv_searching = (ImageView)findViewById(R.id.iv_searching);
		iv_searching.setVisibility(View.GONE);
		
		// Spinner shown while a scan runs and dismissed in onTimeOut.
		searchDialog = new Dialog(this, R.style.SEARCH_DIALOG);
		searchDialog.addContentView(new ProgressBar(this),
		 new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		context = this;
		dbHandler = DBHandler.open(this);
        // Wifi 지정
        wifi = new WiFiScan(this);
        // The callback is attached before any scan can start, so no result is lost.
        wifi.setCallback(onWiFiScan);
        
        
        list_wifi = (ListView)findViewById(R.id.list_wifi);
        list_item = new ArrayList<WifiInfo>();
        list_adapter = new WifiAdapter(this, list_item);
        list_wifi.setAdapter(list_adapter);
        list_wifi.setItemsCanFocus(false);
        list_wifi.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        list_wifi.setOnItemClickListener(onItemClick);
        list_wifi.setDividerHeight(3);
        // Stays hidden until onScanInfo delivers the first network.
        list_wifi.setVisibility(View.GONE);
		
		sound_wifi_on = new SoundEffect(this, true);
		sound_wifi_fail = new SoundEffect(this, false);
		
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_PWD:
			 final Dialog dlg_pwd = new Dialog(this, R.style.MenuDialog);
			    final LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    final View layout1 = inflater1.inflate(R.layout.dialog_pwd,null);
			    dlg_pwd.setContentView(layout1);
			    
			    edt_pwd = (EditText)layout1.findViewById(R.id.edit_wifi_pwd);
			    pswvisible = (CheckBox)layout1.findViewById(R.id.pswVisible);
			    tv_device = (TextView)layout1.findViewById(R.id.tv_wifi);
			    
			    // Covers only the first showing; later showings get the current SSID from
			    // onPrepareDialog.
			    tv_device.setText(select_ssid);
			    
			    // Matches the field's masking to the checkbox's starting state; the listener below
			    // handles later toggles.
			    if (pswvisible.isChecked())
			    	edt_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			    else
			    	edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
			    
			    pswvisible.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked == true) {
							Log.i("ji", "isChecked True");
			                edt_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			            } else {
			            	Log.i("ji", "isChecked False");
			                edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
			            }
						
					}
				});
			    
			    Button okbtn = (Button) layout1.findViewById(R.id.okbutton);
			    Button cancelbtn = (Button) layout1.findViewById(R.id.cancelbutton);
			    
			    okbtn.setOnClickListener(new View.OnClickListener() 
				{	
					@Override
					public void onClick(View v) 
					{
						// An empty password falls back to the default one
						if (edt_pwd.getText().toString().equals(""))
							edt_pwd.setText("12345678");
						showDialog(DLG_WAIT);
						// The label holds select_ssid, so this connects to the tapped network; the
						// outcome arrives later in onConnectionOK.
						wifi.connect(tv_device.getText().toString(), edt_pwd.getText().toString());
						// The dialog goes away but its EditText keeps the text, which
						// onConnectionOK reads as the password to store.
						dlg_pwd.cancel();
					}
				});
			    
			    cancelbtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Cancelling the password prompt closes the whole activity, not just the
						// dialog.
						finish();
											
					}
				});
			dialog = dlg_pwd;
			break;
			
		case DLG_WAIT:
			 final Dialog dialog_con = new Dialog(this, R.style.MenuDialog);
			    final LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    final View layout2 = inflater2.inflate(R.layout.dialog_wifi_connecting,null);
			    dialog_con.setContentView(layout2);
			    
			    Button btn_cancel = (Button)layout2.findViewById(R.id.btn_cancel);
			    btn_cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Stops WiFiScan's checker and closes the wait dialog while the activity
						// stays open.
						wifi.stopChecker();
						dialog_con.cancel();
						
					}
				});
				
				dialog = dialog_con;
			break;
		
		case DLG_ALERT:
			AlertDialog dlg_alert = new AlertDialog.Builder(this)
	        .setIcon(R.drawable.icon)
	        .setTitle(R.string.app_name)
	        .setMessage(getResources().getString(R.string.WIFI_CONNECT_FAIL))
	        .setPositiveButton(getResources().getString(R.string.OK), null)
	        .create();
			dialog = dlg_alert;
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		switch (id) {
		case DLG_PWD:
			// Clears the previous password and shows the newly tapped SSID, since the cached
			// dialog is reused.
			edt_pwd.setText("");
			tv_device.setText(select_ssid);
			break;

		default:
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Item id 1 is the case handled in onOptionsItemSelected.
		menu.add(0, 1, 0, getResources().getString(R.string.ADD));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int index = item.getItemId();
			
		switch(index)
		{
		case 1:
			// Hides and empties the list before scanning so results from an earlier scan are not
			// kept alongside new ones.
			list_wifi.setVisibility(View.GONE);
			searchDialog.show();
			list_adapter.clear();
			list_adapter.notifyDataSetChanged();
			wifi.startWifiScan();
			break;			
		
		}
		
		return false;
	}
	

	WiFiScan.onCallBackWiFiScan onWiFiScan = new WiFiScan.onCallBackWiFiScan() {

		@Override
		public void onScanInfo(ScanResult info) {
			
			// Results arrive one at a time; each adds a row and makes the list visible.
			list_adapter.add(new WifiInfo(WiFiScanActivity.this, info));
			list_adapter.notifyDataSetChanged();
			iv_searching.setVisibility(View.GONE);
			list_wifi.setVisibility(View.VISIBLE);
			
		}

		@Override
		public void onTimeOut() {
			// Only the spinner is closed, so if nothing was found the list stays hidden.
			iv_searching.setVisibility(View.GONE);
			searchDialog.dismiss();
		}


		@Override
		public void onConnectionOK(boolean connect) {
			if(connect)
			{
				sound_wifi_on.soundPlay_Wifi();
				dismissDialog(DLG_WAIT);
				String pw = edt_pwd.getText().toString();
				String device = tv_device.getText().toString();
				
				// Compares column 1 of each saved row with the SSID; on a match a toast is shown,
				// the cursor is closed, and the method returns without inserting or finishing.
				Cursor c = dbHandler.selectDevice();
				if(c.getCount() > 0 ) {
					do {
						String saved_device = c.getString(1);
						if(device.equals(saved_device)) {
							Toast.makeText(context, getResources().getString(R.string.DEVICE_NAME_EXIST), Toast.LENGTH_SHORT).show();
							c.close();
							return;
						}
					} while(c.moveToNext());
				}
				
				c.close();

				// The SSID is passed as both of the first two arguments and the entered password
				// as the fifth; the remaining values are fixed.
				dbHandler.deviceInsert(device, device, 5445, "admin", pw, 4);
				Toast.makeText(context, getResources().getString(R.string.DEVICE_ADD_SUCCESS), Toast.LENGTH_SHORT).show();
				// Leaves the activity after a device is added.
				finish();
			}
			else
			{
				sound_wifi_fail.soundPlay_Wifi();
				dismissDialog(DLG_WAIT);
				// The alert is built once by the DLG_ALERT case and reused on each failure.
				showDialog(DLG_ALERT);
			}
		}

	};
	
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,
				long id) {
			
			WifiInfo info = list_item.get(pos);
			// Reads the SSID from the ScanResult at the tapped position.
			select_ssid = info.getWiFi().SSID.toString();
			
			showDialog(DLG_PWD);
			
		}
		
	};
	
	
	
	
	private class WifiAdapter extends ArrayAdapter<WifiInfo> {
        private LayoutInflater mInflater;
        public WifiAdapter(Context context, ArrayList<WifiInfo> object) {
        super(context, 0, object);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates a row only when no recycled view is offered.
        if (view == null) {
            view = mInflater.inflate(R.layout.wifiscanlist_item, null);
        }

        WifiInfo data = getItem(position);
        if (!data.equals("")) {
          ScanResult info = data.getWiFi();
            ImageView iv = (ImageView)view.findViewById(R.id.img_wifi);
            TextView tv = (TextView)view.findViewById(R.id.tv_ssid);
            
            iv.setImageResource(R.drawable.list_device_icon);
            tv.setText(info.SSID);
        }
        return view;
    }
}
	
	
	/**
	 * Holds a single ScanResult for one list row.
	 */
	private class WifiInfo {
		
		private ScanResult wifi;
		
		public WifiInfo(Context context, ScanResult wifi) {
			this.wifi = wifi;
		}
		
		public ScanResult getWiFi() {
			return wifi;
		}
	
	}
	
	@Override
	protected void onDestroy() {
		// Closes the database and stops both the scan and the connection checker before the
		// activity is released.
		dbHandler.close();
		wifi.stopWifiScan();
		wifi.stopChecker();
		super.onDestroy();
	}

}
