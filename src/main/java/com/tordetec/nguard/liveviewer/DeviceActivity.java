/*
 * Lists the devices saved in the local database and, when one is tapped, joins that device's Wi-Fi
 * network and then opens the screen or runs the remote action chosen for it. The field is_ftp
 * carries the chosen action. The list click or the function dialog sets it, connectWifi starts the
 * connection, and the WiFiScan callback onWiFiScan dispatches on it once the result arrives.
 * Remote format and password change run through RemoteFormat and report back on h_format and
 * h_password, which close the matching wait dialog and stop the FTP session. main rebuilds the
 * list from the database on every onResume, and onCreateDialog builds each dialog by id.
 */
package com.tordetec.nguard.liveviewer;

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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordetec.nguard.DBHandler;
import com.tordetec.nguard.GCMIntentService;
import com.tordetec.nguard.R;
import com.tordetec.nguard.emergency.EmergencySetupActivity;
import com.tordetec.nguard.firmwareupgrade.FirmwareUpgradeActivity;
import com.tordetec.nguard.ftpfileview.FTPFileListActivity;
import com.tordetec.nguard.ftpfileview.WiFiScan;
import com.tordetec.nguard.ftpfileview.WiFiScanActivity;
import com.tordetec.nguard.sdsetup.OptionActivity;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class DeviceActivity extends Activity implements OnClickListener {
	/**
	 * Set to this in onCreate, and used for system services and for toasts shown from the handlers
	 * and callbacks.
	 */
	Context mContext;
	private ProgressDialog mProgressDialog;

	private DBHandler mHandler;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; together with CUSTOM_DIALOG
	 * and MODIFY_DEVICE below they must stay distinct (3 to 7).
	 */
	static final int DLG_WAIT = 3;
	static final int DLG_WAIT_FORMAT = 4;
	static final int DLG_WAIT_PASSWORD = 5;
	WiFiScan wifi;
	private Button btn_title_menu;
	private Button btn_title_back;
	private TextView tv_title_name;
	/**
	 * Set by the Edit menu item and consumed by the next row tap, which opens the modify dialog
	 * instead of connecting and clears the flag.
	 */
	private boolean editMode = false;
	static final int CUSTOM_DIALOG = 6;

	/**
	 * Rows built by main in cursor order; the adapter and the delete handler both index it by list
	 * position, so it must stay in step with the adapter.
	 */
	private ArrayList<DatabaseDvrInfo> arrSrc;
	private ListView lv;
	private ListAdapter adapter;
	private String LOG_MSG = "[DeviceActivity] ";
	private String TAG = "DeviceActivity";
	/**
	 * Name of the row last tapped or long-pressed. connectWifi and the dialogs use it both as the
	 * SSID and as the database key.
	 */
	private String dv_name;
	/**
	 * Kept so that main can close the previous cursor before reading a new one.
	 */
	private Cursor deviceCursor;
	/**
	 * Zero means a tap goes straight to live view; any FTP_* value routes taps through the
	 * function dialog and tells onConnectionOK what to open.
	 */
	int is_ftp = 0;

	/**
	 * Values of is_ftp; each selects the screen or remote action that onConnectionOK starts after
	 * the Wi-Fi connection succeeds.
	 */
	public static final int FTP_FILELIST = 1;
	public static final int FTP_SETUP = 2;
	public static final int FTP_FIRMUP = 3;
	public static final int FTP_EMERGENCY = 4;
	public static final int FTP_FORMAT = 5;
	public static final int FTP_PASSWORD = 6;

	/**
	 * Runs the remote format and password change; its session is stopped by stopFTP in h_format
	 * and h_password after each result.
	 */
	private RemoteFormat remoteFormat = new RemoteFormat();

	private boolean backActivity = false;
	public static final int TASK_STATUS_INIT = 0;
	public static final int TASK_STATUS_REGIST_OK = 1;
	public static final int TASK_STATUS_PUSH_STOP_OK = 2;
	public static final int TASK_STATUS_DVR_CONNECT_ERROR = -1;
	public static final int TASK_STATUS_DEF_ERROR = -2;
	public static final int TASK_STATUS_PUSH_DVR_ID_ERR = -101;
	public static final int TASK_STATUS_PUSH_DVR_PASS_ERR = -102;
	public static final int TASK_STATUS_PUSH_DVR_NO_PERMISSION = -103;
	public static final int TASK_STATUS_PUSH_DVR_NO_EXIST = -104;
	public static int task_status = TASK_STATUS_INIT;
	/**
	 * Set by connectWifi: false when the phone is already on the device's SSID, so the connect
	 * sound plays only when a new connection is made.
	 */
	private boolean is_sound_play=true;
	private SoundEffect sound_wifi_on;
	private SoundEffect sound_wifi_off;
	static final int MODIFY_DEVICE = 7;
	private Dialog modifyDeviceDialog;
	/**
	 * Filled by the modify dialog's OK button, then used by startPassword; new_pwd is also written
	 * to the database when the change succeeds.
	 */
	private String new_pwd;
	private String cur_pwd; 
	private String pwd_confirm;
	private Boolean deviceCheckFlag;
	
	/**
	 * One row of the device table as read in main; the list shows only dvr_name.
	 */
	class DatabaseDvrInfo {
		String dvr_ip;
		String dvr_name;
		int port;
		String site_id;
		String site_pass;

	}

	/**
	 * In edit mode a tap opens the modify dialog. When is_ftp is zero it fills SelectedDeviceInfor
	 * and connects for live view. Otherwise it opens the function picker.
	 */
	ListView.OnItemClickListener itemClick = new ListView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			TextView tv = (TextView) v.findViewById(R.id.textrow);
			dv_name = tv.getText().toString(); // 선택된 리스트 row의 디바이스 이름
			Log.d(TAG, "dv_name!!!!!!!!!!! : " + dv_name);
			if (editMode) {
				editMode = false;
				showDialog(MODIFY_DEVICE);
			} else {
				if (is_ftp == 0) {
					// 디바이스 세팅 part
					// ===================================================================================
					SelectedDeviceInfor.ip = "192.168.254.1";
					SelectedDeviceInfor.port = 5445;
					SelectedDeviceInfor.id = "admin";
					SelectedDeviceInfor.pass = "1111";

					// Every one of the 16 channel slots is rewritten, so flags from a previously
					// chosen device never carry over. A name starting with "H40-" (indexOf returns
					// 0) gets max_ch 4 with ch[0..3] true; any other name gets max_ch 2 with
					// ch[0..1] true.
					for (int i = 0; i < 16; i++) {
						if (dv_name.indexOf("H40-") == 0) {
							SelectedDeviceInfor.max_ch = 4;
							if (i < 4)
								SelectedDeviceInfor.ch[i] = true; // CH 셋팅
							else
								SelectedDeviceInfor.ch[i] = false;
						} else {

							SelectedDeviceInfor.max_ch = 2;
							if (i < 2)
								SelectedDeviceInfor.ch[i] = true; // CH 셋팅
							else
								SelectedDeviceInfor.ch[i] = false;
						}
					}
					// Only starts the connection and shows the wait dialog; LiveView is opened
					// later by onConnectionOK because is_ftp is zero.
					connectWifi(dv_name);
				} else {
					// is_ftp is non-zero here, so the user picks the function first; each button
					// sets is_ftp and then connects.
					showDialog(CUSTOM_DIALOG);
				}
			}

		}
	};

	/**
	 * Offers edit or delete for the pressed row; returning true consumes the event so the normal
	 * click handler does not also run.
	 */
	ListView.OnItemLongClickListener itemLongClick = new ListView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
				long id) {
			TextView tv = (TextView) v.findViewById(R.id.textrow);
			dv_name = tv.getText().toString();
			deleteDeviceAlretDialog(dv_name, pos);
			return true;
		}
	};

	/**
	 * Required by the OnClickListener interface; it does nothing.
	 */
	public void onClick(View v) {

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView below, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mContext = this;
		// When started with the FTP_List extra set to true, is_ftp starts non-zero, so a row tap
		// opens the function dialog instead of live view.
		boolean f = getIntent().getBooleanExtra("FTP_List", false);
		if (f)
			is_ftp = FTP_FILELIST;

		// Set true while this screen exists and cleared in onDestroy.
		GCMIntentService.app_is_run = true;
		setContentView(R.layout.device);

		tv_title_name = (TextView) findViewById(R.id.title_name);
		tv_title_name.setText(R.string.DEVICE);

		// 데이터베이스 생성 및 오픈.
		mHandler = DBHandler.open(this);

		// The callback must be registered before any connectWifi call, because connection results
		// reach this activity only through onWiFiScan.
		wifi = new WiFiScan(this);
		wifi.setCallback(onWiFiScan);
		// Played in onWiFiScan: sound_wifi_on after a successful connection when is_sound_play is
		// set, sound_wifi_off after every failure.
		sound_wifi_on = new SoundEffect(this, true);
		sound_wifi_off = new SoundEffect(this, false);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (ChannelSelect.JNI_ERR) { // Live viewer에서 JNI Null Error가 발생한
										// 경우, Main화면으로 자동으로 이동한다.
			ChannelSelect.JNI_ERR = false;
			// finish does not return early, so main below still runs once during this resume.
			finish();
		}
		// Re-reading the database on every resume picks up devices that were added or deleted in
		// other screens.
		main();
	}

	/**
	 * With no saved device, empties the list and prompts the user to add one; otherwise rebuilds
	 * arrSrc from a fresh cursor and rebinds the adapter and the click listeners.
	 */
	public void main() {
		deviceCheckFlag = mHandler.deviceFind();
		if (deviceCheckFlag == false) {

			// arrSrc and adapter stay null until the list has been built once, so on a first
			// launch with an empty database the loop throws and the catch absorbs it.
			try {
				if (arrSrc.size() != 0) {
					// Removing from the last index down keeps the remaining indices valid while
					// entries are removed.
					for (int i = arrSrc.size() - 1; i > -1; i--) {
						arrSrc.remove(i);
						adapter.notifyDataSetChanged();
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			// OK opens the Wi-Fi scan screen to add a device; Cancel only closes the prompt.
			new AlertDialog.Builder(DeviceActivity.this)
					.setIcon(R.drawable.icon)
					.setTitle(getResources().getString(R.string.app_name))
					.setMessage(
							getResources().getString(R.string.add_device))
					.setNeutralButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									Intent i = new Intent(DeviceActivity.this,
											WiFiScanActivity.class);
									startActivity(i);
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.CANCEL),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
								}
							}).show();

		} else { // 디바이스가 있을 경우 (리스트 구성)
			lv = (ListView) findViewById(R.id.list);

			// The old cursor is released from activity management before it is closed, so the
			// activity never tries to requery a closed cursor.
			if (deviceCursor != null) {
				stopManagingCursor(deviceCursor);
				deviceCursor.close();
			}
			deviceCursor = mHandler.getAllDeviceInfo();
			// The do-while reads a row before testing for more, so it relies on deviceFind having
			// reported at least one device.
			deviceCursor.moveToFirst();
			arrSrc = new ArrayList<DatabaseDvrInfo>();
			do {
				// Columns are read by position: 0 name, 1 ip, 2 port, 3 site id, 4 site password,
				// in the order getAllDeviceInfo returns them.
				String d_name = deviceCursor.getString(0);
				String d_ip = deviceCursor.getString(1);
				int d_port = deviceCursor.getInt(2);
				String d_siteId = deviceCursor.getString(3);
				String d_sitePass = deviceCursor.getString(4);
				DatabaseDvrInfo dbinfo = new DatabaseDvrInfo(); // dbinfo 객체 생성
				dbinfo.dvr_ip = d_ip; // 데이터베이스에서 읽어온 ip값을 dbinfo 객체에
										// 저장
				dbinfo.dvr_name = d_name; // 데이터베이스에서 읽어온 name값을 dbinfo 객체에
											// 저장
				dbinfo.port = d_port;
				dbinfo.site_id = d_siteId;
				dbinfo.site_pass = d_sitePass;
				arrSrc.add(dbinfo);

			} while (deviceCursor.moveToNext());
			// The activity now manages the cursor's lifecycle until the next main call takes it
			// back.
			startManagingCursor(deviceCursor);
			// A new adapter over the fresh list replaces the previous one on every rebuild.
			adapter = new ListAdapter(arrSrc, this, R.layout.list_row);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(itemClick);
			lv.setOnItemLongClickListener(itemLongClick);
		}
	}

	/**
	 * Returns the default display's width in pixels through the deprecated Display.getWidth.
	 */
	public int getDisplayWidth() {
		Display dis = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int disp_width = dis.getWidth(); // 디스플레이의 너비
		return disp_width;
	}

	/**
	 * Binds the device list to rows that show only the device name in R.id.textrow; each item's id
	 * is simply its position.
	 */
	public class ListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ArrayList<DatabaseDvrInfo> arSrc;
		int rowLayout;
		Context context;

		public ListAdapter(ArrayList<DatabaseDvrInfo> arrList, Context context,
				int rowLayout) {
			arSrc = arrList;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.rowLayout = rowLayout;
			this.context = context;

		}

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			final int pos = position;
			// A recycled row view is reused, and a new one is inflated only when none is passed
			// in.
			if (v == null) {
				v = inflater.inflate(rowLayout, parent, false);
			}

			TextView tv = (TextView) v.findViewById(R.id.textrow);
			tv.setText(arrSrc.get(pos).dvr_name);
			return v;
		}
	}

	/**
	 * Works out whether to play the connect sound, records the device as selected, and reads its
	 * stored password from column 3. It then asks WiFiScan to join that SSID and shows the wait
	 * dialog, which onConnectionOK dismisses.
	 */
	private void connectWifi(String device) {

		WifiManager wifi_manager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi_manager.getConnectionInfo();
		if (info.getSSID() == null) {
			is_sound_play = true;
		} else {
			// getSSID wraps UTF-8 names in double quotes. For example "\"H40-01\"" becomes H40-01,
			// which matches the device name, so no sound is played.
			String id = info.getSSID().replace("\"", "");
			if (id.equals(device)) {
				is_sound_play = false;
			} else {
				is_sound_play = true;
			}
		}
		SelectedDeviceInfor.device = device;
		Cursor cursor = mHandler.getDeviceInfo(SelectedDeviceInfor.device);
		// Column 3 of this row is the Wi-Fi password; the modify dialog compares the same column
		// against the current password the user types.
		String pwd = cursor.getString(3);
		wifi.connect(SelectedDeviceInfor.device, pwd);
		Log.i("ftp2", "connect wifi");
		cursor.close();
		showDialog(DLG_WAIT);
	}

	/**
	 * Receives the Wi-Fi connection result from WiFiScan. On success it runs the action chosen by
	 * is_ftp; on failure it shows a toast.
	 */
	WiFiScan.onCallBackWiFiScan onWiFiScan = new WiFiScan.onCallBackWiFiScan() {
		@Override
		public void onConnectionOK(boolean connect) {
			if (connect) {
				if (is_sound_play) {
					sound_wifi_on.soundPlay_Wifi();
				}
				
				// The wait dialog is closed before the next screen or progress dialog is shown.
				dismissDialog(DLG_WAIT);
				if (is_ftp == FTP_FILELIST) {
					
					final Intent i = new Intent(DeviceActivity.this,
							FTPFileListActivity.class);
					startActivity(i);

				} else if (is_ftp == FTP_SETUP) {
					final Intent i = new Intent(DeviceActivity.this,
							OptionActivity.class);
					// The flag is set before startActivity so that OptionActivity reads it when it
					// starts.
					OptionActivity.is_wifi_setup = true;
					startActivity(i);

				} else if (is_ftp == FTP_FIRMUP) {
					final Intent i = new Intent(DeviceActivity.this,
							FirmwareUpgradeActivity.class);
					startActivity(i);

				} else if (is_ftp == FTP_EMERGENCY) {
					final Intent i = new Intent(DeviceActivity.this,
							EmergencySetupActivity.class);
					startActivity(i);
				} else if (is_ftp == FTP_FORMAT) {
					// The progress dialog stays up until h_format receives the format result.
					showDialog(DLG_WAIT_FORMAT);
					remoteFormat.startFormat(h_format);
				} else if (is_ftp == FTP_PASSWORD) {
					showDialog(DLG_WAIT_PASSWORD);
					// Uses the current and new passwords captured by the modify dialog's OK
					// button.
					remoteFormat.startPassword(h_password, cur_pwd, new_pwd);
				} else { // LiveView에서 연결
					final Intent i = new Intent(DeviceActivity.this,
							LiveView.class);
					startActivity(i);	
				}
			} else {
				// The failure sound plays whatever is_sound_play holds.
				sound_wifi_off.soundPlay_Wifi();
				dismissDialog(DLG_WAIT);
				Toast.makeText(
						DeviceActivity.this,
						getResources().getString(R.string.WIFI_CONNECT_FAIL2),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onScanInfo(ScanResult info) {
		}

		@Override
		public void onTimeOut() {
		}
	};

	/**
	 * Reads FORMAT_STATE, which defaults to -1 if missing. Only a positive state counts as
	 * success, so 0, -1 or any other non-positive value shows the failure toast.
	 */
	Handler h_format = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("FORMAT_STATE", -1);
			Log.i("ftp2", "format recv: " + state);

			dismissDialog(DLG_WAIT_FORMAT);
			if (state > 0) {
				Toast.makeText(mContext, R.string.REMOTE_SD_FORMAT_SUCCESS,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, R.string.REMOTE_SD_FORMAT_FAIL,
						Toast.LENGTH_LONG).show();
			}
			// The FTP session is stopped after every result, success or failure.
			remoteFormat.stopFTP();
		}
	};

	/**
	 * Reads PASSWORD_STATE, which defaults to -1 if missing. A positive state saves the new
	 * password and closes the modify dialog. -9 shows no toast, and any other non-positive value
	 * shows the failure toast.
	 */
	Handler h_password = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("PASSWORD_STATE", -1);

			dismissDialog(DLG_WAIT_PASSWORD);
			if (state > 0) {
				Toast.makeText(mContext, R.string.CHANGE_PASS_SUCCESS,
						Toast.LENGTH_LONG).show();
				// The device name is passed as both the old and the new name, so the row keeps its
				// name and only its stored values change. Later connectWifi calls then use
				// new_pwd.
				mHandler.deviceUpdate(SelectedDeviceInfor.device,
						SelectedDeviceInfor.device, 5445, "admin", new_pwd, 4);
				modifyDeviceDialog.dismiss();
				
			} else if (state != -9) {
				Toast.makeText(mContext, R.string.CHANGE_PASS_FAIL,
						Toast.LENGTH_LONG).show();
			}
			Log.i("ftp2", "password recv: " + state);
			remoteFormat.stopFTP();
		}
	};

	/**
	 * Shown on long press for the row at pos. Edit opens the modify dialog for dv_name. Delete
	 * removes the saved Wi-Fi network, the database row and the list entry, then refreshes the
	 * list.
	 */
	private void deleteDeviceAlretDialog(final String device_name, final int pos) {
		new AlertDialog.Builder(DeviceActivity.this).setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(getResources().getText(R.string.CHOICE))
				.setNeutralButton(
						getResources().getString(R.string.EDIT),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showDialog(MODIFY_DEVICE);


							}
						})
				.setNegativeButton(
						getResources().getString(R.string.DELETE),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								wifi.deleteSSID(device_name);
								mHandler.deviceDeleteLow(device_name);
								// pos indexes arrSrc directly because the adapter's positions are
								// list indices.
								arrSrc.remove(pos);
								adapter.notifyDataSetChanged();
							}
						}).show();
	}

	/**
	 * Item ids 1, 2 and 3 are the ones onOptionsItemSelected compares against.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, getResources().getString(R.string.ADD));
		menu.add(0, 2, 0, getResources().getString(R.string.EDIT));
		menu.add(0, 3, 0, getResources().getString(R.string.DELETE));
		return true;
	}

	/**
	 * Add opens the Wi-Fi scan screen, Edit arms editMode for the next tap, and Delete opens
	 * DeviceDelete. It returns false even after handling an item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == 1) {
			Intent i = new Intent(this, WiFiScanActivity.class);
			startActivity(i);
		}

		if (item.getItemId() == 2) {
			editMode = true;
			Toast.makeText(this,
					getResources().getString(R.string.EDIT_MSG),
					Toast.LENGTH_SHORT).show();
		}
		if (item.getItemId() == 3) {
			Intent i = new Intent(this, DeviceDelete.class);
			startActivity(i);
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		android.util.Log.i("ss", "OnStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the Wi-Fi checker and scan and closes the database opened in onCreate.
		wifi.stopChecker();
		wifi.stopWifiScan();
		mHandler.close();

		GCMIntentService.app_is_run = false;
	}

	/**
	 * Shows msg in an alert whose OK button only closes it.
	 */
	private void errorDialog(String msg) {
		new AlertDialog.Builder(DeviceActivity.this).setIcon(R.drawable.icon)
				.setTitle(R.string.app_name).setMessage(msg)
				.setNeutralButton(getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Each time any managed dialog is prepared, the saved MODIFY_DEVICE dialog is removed, so
	 * onCreateDialog builds it again on its next showDialog.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		this.removeDialog(MODIFY_DEVICE);
		
	}
	
	/**
	 * Builds each dialog by id for showDialog. A dialog is built once and reused until it is
	 * removed, except where onPrepareDialog removes it.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final Dialog dlg;
		switch (id) {
		case DLG_WAIT:
			// wifi 연결 가능할 때 까지 기다리는 center dialog
			dlg = new Dialog(this, R.style.MenuDialog);
			LayoutInflater inflater2 = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view2 = inflater2.inflate(R.layout.dialog_wifi_connecting,
					null);
			dlg.setContentView(view2);

			Button btn_cancel = (Button) view2.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cancel stops the WiFiScan checker before closing the wait dialog.
					wifi.stopChecker();
					dlg.cancel();
				}
			});
			dialog = dlg;
			break;

		case DLG_WAIT_FORMAT:
			// 리모트 포멧 하는 중 대화상자
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
			mProgressDialog.setTitle(R.string.app_name);
			mProgressDialog.setMessage(getResources().getString(
					R.string.REMOTE_SD_FORMAT_S));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog cannot be cancelled, so it stays until h_format dismisses it.
			mProgressDialog.setCancelable(false);
			dialog = mProgressDialog;
			break;

		case DLG_WAIT_PASSWORD:
			// 비밀번호 바꾸는 중 대화상자
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
			mProgressDialog.setTitle(R.string.app_name);
			mProgressDialog.setMessage(getResources().getString(
					R.string.WAIT_CHANGE_PASS));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog cannot be cancelled, so it stays until h_password dismisses it.
			mProgressDialog.setCancelable(false);
			dialog = mProgressDialog;
			break;

		case CUSTOM_DIALOG:
			// 장치 기능 선택 대화상자
			final Dialog dialogWifi = new Dialog(this, R.style.MenuDialog);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_wifi, null);
			dialogWifi.setContentView(layout);

			LinearLayout btn_search = (LinearLayout) layout
					.findViewById(R.id.btn_wifi_search);
			LinearLayout btn_setup = (LinearLayout) layout
					.findViewById(R.id.btn_wifi_setup);
			LinearLayout btn_firmup = (LinearLayout) layout
					.findViewById(R.id.btn_wifi_firmup);
			LinearLayout btn_emergency = (LinearLayout) layout
					.findViewById(R.id.btn_wifi_emergency);
			LinearLayout btn_format = (LinearLayout) layout
					.findViewById(R.id.btn_wifi_format);
			// Each button sets is_ftp before connectWifi so that onConnectionOK opens the matching
			// screen, then closes the picker.
			btn_search.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The file list screen's title is set before connecting.
					FTPFileListActivity.title_device = dv_name;
					is_ftp = FTP_FILELIST;
					connectWifi(dv_name);
					dialogWifi.cancel();
				}
			});
			btn_setup.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					is_ftp = FTP_SETUP;
					connectWifi(dv_name);
					dialogWifi.cancel();
				}
			});
			btn_firmup.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					is_ftp = FTP_FIRMUP;
					connectWifi(dv_name);
					dialogWifi.cancel();
				}
			});
			btn_emergency.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					is_ftp = FTP_EMERGENCY;
					connectWifi(dv_name);
					dialogWifi.cancel();
				}
			});
			btn_format.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Formatting first asks for confirmation; only OK sets FTP_FORMAT and
					// connects.
					new AlertDialog.Builder(DeviceActivity.this)
							.setIcon(R.drawable.icon)
							.setTitle(R.string.app_name)
							.setMessage(R.string.FORMAT_QUESTION)
							.setPositiveButton(
									getResources().getString(R.string.OK),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											is_ftp = FTP_FORMAT;
											connectWifi(dv_name);
											dialog.cancel();
										}
									})
							.setNegativeButton(
									getResources().getString(R.string.CANCEL),
									null).show();
				}
			});
			dialog = dialogWifi;
			break;
			case MODIFY_DEVICE :
				modifyDeviceDialog = new Dialog(this, R.style.MenuDialog);
				
				LayoutInflater modifyinflater = (LayoutInflater) getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				View modifyview = modifyinflater.inflate(R.layout.dialog_edit, null);
				modifyDeviceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				modifyDeviceDialog.setContentView(modifyview);
				
				final EditText edt_pwd = (EditText) modifyview.findViewById(R.id.edit_wifi_modify);
				final EditText edt_cur_pwd = (EditText) modifyview.findViewById(R.id.edit_wifi_current);
				final EditText edt_pwd_confirm = (EditText)modifyview.findViewById(R.id.edit_wifi_confirm);
				
				CheckBox pswvisible = (CheckBox)modifyview.findViewById(R.id.pswVisible);
				Button okbtn = (Button)modifyview.findViewById(R.id.okbtn);
				Button cancelbtn = (Button)modifyview.findViewById(R.id.cancelbtn);
				
				// Sets the fields' masking to match the checkbox's starting state; the listener
				// below keeps them in step when it changes.
				if(pswvisible.isChecked()) {
					edt_pwd.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					edt_cur_pwd.setTransformationMethod(HideReturnsTransformationMethod.
							getInstance());
					edt_pwd_confirm.setTransformationMethod(HideReturnsTransformationMethod.
							getInstance());
				} else {
					edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
					edt_cur_pwd.setTransformationMethod(new PasswordTransformationMethod());
					edt_pwd_confirm.setTransformationMethod(PasswordTransformationMethod.
							getInstance());
				}
				
				pswvisible.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked) {
							edt_pwd.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
							edt_cur_pwd.setTransformationMethod(HideReturnsTransformationMethod.
									getInstance());
							edt_pwd_confirm.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
						} else {
							edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
							edt_cur_pwd.setTransformationMethod(new PasswordTransformationMethod());
							edt_pwd_confirm.setTransformationMethod(PasswordTransformationMethod.
									getInstance());
						}
					}
				});
				
				okbtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Checks run in order: the current password must equal the stored one, the
						// new one must be exactly 8 characters, and the confirmation must match.
						// For example, a 5-character new password stops at CHANGE_PASS_8 without
						// connecting.
						new_pwd =  edt_pwd.getText().toString();
						cur_pwd = edt_cur_pwd.getText().toString();
						pwd_confirm = edt_pwd_confirm.getText().toString();
						
						// ======================>장치 정보 찾기 
						SelectedDeviceInfor.device = dv_name;
						Cursor csr = mHandler.getDeviceInfo(SelectedDeviceInfor.device);
						// Column 3 holds the stored password that connectWifi also uses.
						String pwd = csr.getString(3);
						csr.close();
						
						// ====================>현재 입력한 비밀번호가 db비밀번호와 일치하는지 여부 
						if(pwd.equals(cur_pwd) == false) { 
							errorDialog(getResources().getString(R.string.CURRENT_PASS_FAIL));
						} else {
							if(new_pwd.length() !=8) {
								errorDialog(getResources().getString(R.string.CHANGE_PASS_8));
							} else {
								if(!new_pwd.equals(pwd_confirm)) {
									errorDialog(getResources().getString(R.string.NEW_PASS_INPUT_ERR4));
								} else {
									if(new_pwd == null) {
										errorDialog(getResources().getString(R.string.NEW_PASS_INPUT_ERR3));
									} else {
										is_ftp = FTP_PASSWORD;
										// The dialog stays open while connecting; h_password
										// closes it only on success.
										connectWifi(dv_name);
									}
								}
							}
						}
						
					}
				});
				
				cancelbtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						modifyDeviceDialog.cancel();
					}
				});
				dialog = modifyDeviceDialog;
				break;
		default:
			// Ids not handled above fall back to the Activity implementation.
			dialog = super.onCreateDialog(id);


			break;
		}
		return dialog;
	}

	private native int pushEventGetMacAddress(byte[] address);

	private native int pushEventRegister(int id, String siteId, String senderId,
			String userId, String pass);

	private native int pushEventOnoff(int id, String siteId, String senderId,
			String userId, String pass, int on);

	private native int ConnectToDvr2(String dvrip, int port);

}
