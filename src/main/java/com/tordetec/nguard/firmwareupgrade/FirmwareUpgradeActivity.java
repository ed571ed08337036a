/*
 * Runs a firmware upgrade for the selected device through a chain of handler callbacks. At start
 * it fetches the device's setup.ini over FTP and reads the installed version. For devices whose
 * name contains "H40-", it then downloads a key=value update.txt from the update server and
 * compares versions. If the server's version is newer, the download button is enabled; the file is
 * fetched through ServerCtrl, Wi-Fi is joined to the device, and native calls upload it while a
 * one-second timer polls the native state into h_update. The steps share update_info, old_version,
 * is_update and timer_ftp_checker, and dialogs are built lazily by id in onCreateDialog.
 */
package com.tordetec.nguard.firmwareupgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.ftpfileview.FTP;
import com.tordetec.nguard.ftpfileview.ThxFTP;
import com.tordetec.nguard.ftpfileview.WiFiScan;
import com.tordetec.nguard.liveviewer.SelectedDeviceInfor;
import com.tordetec.nguard.sdsetup.SetupFile;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpgradeActivity extends Activity{

	/**
	 * Dialog ids passed to showDialog, dismissDialog and onCreateDialog.
	 */
	public static final int DLG_FAIL_SDCARD       = 100;
	public static final int DLG_FAIL_SERVER       = 101;
	public static final int DLG_DOWNLOADING       = 102;
	public static final int DLG_FAIL_DOWN         = 103;
	public static final int DLG_UPDATING          = 104;
	public static final int DLG_FAIL_WIFI         = 105;
	public static final int DLG_DOWN_INFO         = 106;

	/**
	 * Negative status codes; only STATE_CONNECT_ERR (in h_down_update) and STATE_READFILE_ERR (in
	 * h_update) get their own branch, and the rest fall under the generic negative cases.
	 */
	public static final int STATE_CONNECT_ERR     = -1;
	public static final int STATE_DOWN_ERR        = -2;
	public static final int STATE_UP_ERR          = -3;
	public static final int STATE_TIME_ERR        = -4;
	public static final int STATE_READFILE_ERR    = -5;
	
	private TextView tv_title_name;
	
	private SetupXMLManager setupXmlManager;
	/**
	 * Created on the first h_init message with the save path at that moment, then read by
	 * h_down_ini after the FTP download of setup.ini.
	 */
	private SetupFile inictrl;
	/**
	 * Filled from update.txt in h_down_update; downFirmware and the download-cancel button read
	 * "path" and "size", and h_update reads "version".
	 */
	private HashMap<String, String> update_info;
	private ServerCtrl server_ctrl;
	private WiFiScan wifi;
	private ProgressDialog dlg_downloading,dlg_updating,dlg_info;
	private TextView tv_old_version, tv_new_version, tv_version_message;
	private Button btn_down;
	private FTP ftp;
	/**
	 * Created but not scheduled once a newer version is found; onConnectionOK cancels it and
	 * schedules a fresh one for polling.
	 */
	private Timer timer_ftp_checker;

	/**
	 * True from the download click until a failure or final outcome; gates the failure dialog in
	 * h_down_firmware and the whole of onConnectionOK.
	 */
	private boolean is_update = false;
	/**
	 * Numeric form of the installed version from parseVersion(String), compared against the
	 * server's number.
	 */
	private long old_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.firmwareupgradeactivity);
		
		tv_title_name = (TextView)findViewById(R.id.title_name);
		tv_title_name.setText(R.string.FIRMWARE_UPGRADE);
		
		wifi = new WiFiScan(this);
		wifi.setCallback(onWiFiScan);
		setupXmlManager = new SetupXMLManager(this);
		server_ctrl = new ServerCtrl();
		dlg_downloading = new ProgressDialog(this);
		dlg_updating= new ProgressDialog(this);
		dlg_info= new ProgressDialog(this);
		tv_old_version = (TextView)findViewById(R.id.tv_firmware_oldversion);
		tv_new_version = (TextView)findViewById(R.id.tv_firmware_newversion);
		tv_version_message = (TextView)findViewById(R.id.tv_firmware_message);
		btn_down = (Button)findViewById(R.id.btn_firmware_down);
		btn_down.setOnClickListener(onClickDown);
		// Stays disabled until h_down_update finds a strictly newer server version.
		btn_down.setEnabled(false);
		update_info = new HashMap<String, String>();

		// FTP reports through five handlers; of these, only h_error and h_down_ini act on their
		// messages.
		ftp = new FTP(this, h_connect_success, h_error, h_downloading, h_all_file, h_down_ini);

		// Defers starting FTP by 100 ms through the main message queue instead of running it
		// inside onCreate.
		h_init.sendEmptyMessageDelayed(0, 100);

		super.onCreate(savedInstanceState);
	}

	Handler h_init = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (inictrl == null) {
				inictrl = new SetupFile(setupXmlManager.loadSavePath(), "setup.ini");
			}
			
			ftp.startFTP();
			// Requests setup.ini; the outcome arrives in h_down_ini as the INI_DOWN flag.
			ftp.setCommand(ThxFTP.FTP_DOWN_SETUP);
		}
	};
	
	View.OnClickListener onClickDown = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( v.getId()==R.id.btn_firmware_down){
				is_update = true;
				Log.i("ftp2", "onClickDown - downFirmawre");
				String version_path = setupXmlManager.loadSavePath();
				downFirmware(version_path);
			}
		}
	};

	/**
	 * Takes the file name after the last slash of "path", e.g. "fw/h40/img.bin" gives "img.bin"
	 * (with no slash, idx is -1 and the whole path is kept). "size" must be a decimal number for
	 * Long.parseLong. Returns 1 in every case that gets past parsing.
	 */
	public int downFirmware(String down_path) {
		wifi.enableWiFi(false);
		String file_name;
		long full_size;
		int idx;

		idx = update_info.get("path").lastIndexOf("/");
		file_name = update_info.get("path").substring(idx+1);

		full_size = Long.parseLong(update_info.get("size"));

		// Progress percentages come back to h_down_firmware under DOWN_PER.
		server_ctrl.downFirmware(h_down_firmware, update_info.get("path"), full_size, down_path+"/"+file_name);
		showDialog(DLG_DOWNLOADING);
		return 1;
	}
	
	Handler h_connect_success = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	Handler h_error = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String error_msg = msg.getData().getString("ERR");

			// Only errors whose text contains "failed to connect" produce a dialog; all other FTP
			// errors are ignored.
			if (error_msg.indexOf("failed to connect") > -1) {
				showDialog(DLG_FAIL_SERVER);
			}
		}
	};

	Handler h_downloading = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	
		}
	};
	
	Handler h_all_file = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
		}
	};


	Handler h_down_ini = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The local setup.ini is deleted right after VERSION is read from its SYSTEM section,
			// so each run fetches a fresh copy.
			if (msg.getData().getBoolean("INI_DOWN")) {
				ftp.stop();
				String sub_string = inictrl.getINI("SYSTEM", "VERSION");
				File del_file = new File(setupXmlManager.loadSavePath()+"/"+"setup.ini");
				del_file.delete();
				if (sub_string == null) {
					showDialog(DLG_FAIL_SDCARD);
				} else {
				    // Spaces are stripped before both parses; the numeric result is kept for
				    // comparison and the short "vX.YY" form is displayed.
				    sub_string = sub_string.replace( " ", "");
					old_version = parseVersion(sub_string);
					sub_string = parseVersion (sub_string, false);
					tv_old_version.setText(sub_string);
					wifi.enableWiFi(false);

					if(SelectedDeviceInfor.device.indexOf("H40-") > -1)
					    server_ctrl.DownUpdateInfo(h_down_update, "http://update.example/update/firmware/visioneye_quattro_eng/update.txt");
					
					// This spinner is dismissed at the start of h_down_update.
					showDialog(DLG_DOWN_INFO);
				}
			}else{
				showDialog(DLG_FAIL_SERVER);
			}
		}
	};

	Handler h_down_update = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int down_state = b.getInt("DOWN_STATE");
			String down_data = b.getString("DOWN_INFO");
			
			// Dismissed before any branch so the spinner closes on both success and failure.
			dismissDialog(DLG_DOWN_INFO);

			// For negative states only a connection error shows a dialog; other negative states
			// return silently.
			if (down_state < 0) {
				if (down_state == STATE_CONNECT_ERR) {
					showDialog(DLG_FAIL_SERVER);
				}
				return;
			} else if (down_data == null) {
				showDialog(DLG_FAIL_SERVER);
			} else if(down_data.equals("")) {
				showDialog(DLG_FAIL_SERVER);
			} else {
				String[] line_data = down_data.split("\n");
				update_info.clear();

				for (int i = 0; i < line_data.length; i++) {
					// Lines with no "=" or more than one are dropped, and so is "key=" because
					// split discards the trailing empty string. "version=1.05.0012" stores version
					// to "1.05.0012".
					String[] key_value = line_data[i].split("=");

					if (key_value.length == 2) {
						update_info.put(key_value[0], key_value[1]);
					}
				}

				long new_version;
				
				new_version = parseVersion(update_info.get("version"));

				// Zero means "version" was missing or could not be parsed.
				if(new_version > 0) {
					String sub_string = parseVersion (update_info.get("version"), true);

					tv_new_version.setText(sub_string);

					// An equal or older server version is reported as already upgraded.
					if (old_version < new_version) {
						int idx = update_info.get("path").lastIndexOf("/");
						String file_name = update_info.get("path").substring(idx+1);

						// Prepares the native side with the same directory and file name that
						// downFirmware writes the download to.
						jniInitFTP(setupXmlManager.loadSavePath(), file_name);

						timer_ftp_checker = new Timer();

						btn_down.setEnabled(true);

						tv_version_message.setText(R.string.DO_UPGRADE);
					} else {
						btn_down.setEnabled(false);
						tv_version_message.setText(R.string.ALREADY_UPGRADE);
					}
				} else {
					showDialog(DLG_FAIL_SERVER);
				}
			}
		}
	};

	Handler h_down_firmware = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int percent = msg.getData().getInt("DOWN_PER");

			// Negative values mean a failed download; the failure dialog only appears while an
			// upgrade is in progress.
			if (percent < 0) {
				Log.i("ftp2", "firmware down exception!!");
				if(dlg_downloading.isShowing())
					dismissDialog(DLG_DOWNLOADING);
								
				if (is_update){
					showDialog(DLG_FAIL_DOWN);
					is_update = false;
					btn_down.setEnabled(true);
				}
			} else if (percent == 100) {
				// Acts only while the progress dialog is showing, so a download cancelled through
				// the dialog does not go on to the Wi-Fi connect.
				if(dlg_downloading.isShowing()){
					Log.i("ftp2", "\tFirmware Down OK");
					dlg_downloading.setProgress(percent);
					// Joins the network named by the device string with an empty passphrase; the
					// result arrives in onConnectionOK.
					wifi.connect(SelectedDeviceInfor.device, "");
				}
			} else if (percent>0 && percent<100) {
				dlg_downloading.setProgress(percent);
			}
		}
	};

	WiFiScan.onCallBackWiFiScan onWiFiScan = new WiFiScan.onCallBackWiFiScan() {

		@Override
		public void onScanInfo(ScanResult info) {

		}

		@Override
		public void onTimeOut() {
		}

		@Override
		public void onConnectionOK(boolean isConnetionOK) {

			Log.i("ftp2", "\twifi connect ok : "+isConnetionOK+", isupdate: "+is_update);
			
			// Connection results outside an upgrade are ignored.
			if(is_update) {
				if(dlg_downloading.isShowing())
				    dismissDialog(DLG_DOWNLOADING);
				
				if(isConnetionOK) {
					showDialog(DLG_UPDATING);
					
					timer_ftp_checker.cancel();
					timer_ftp_checker = new Timer();
					// Wraps ftp_checker in a new TimerTask because a TimerTask instance can only
					// be scheduled once; it polls immediately and then every second.
					timer_ftp_checker.schedule(new TimerTask() {
						@Override
						public void run() {
							ftp_checker.run();
						}
					},0,1000);
					// Upload starts after polling is scheduled, so the first state change is seen
					// within a second.
					jniUploadFirmware();
				} else {
					is_update = false;
					showDialog(DLG_FAIL_WIFI);
				}
			}
		}
	};

	Handler h_update = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("UPDATE_STATE");
			
			// Read-file failure and other negative states both re-enable the button for another
			// try; positive states other than 1 are ignored.
			if ( state == STATE_READFILE_ERR) {
				is_update = false;
				btn_down.setEnabled(true);
				Toast.makeText(FirmwareUpgradeActivity.this, getResources().getString(R.string.FILE_READ_FAIL), Toast.LENGTH_LONG).show();
			} else if (state < 0) {
				is_update = false;
				btn_down.setEnabled(true);
				Toast.makeText(FirmwareUpgradeActivity.this, getResources().getString(R.string.UPDATE_FAIL), Toast.LENGTH_LONG).show();
			} else if (state==1) {
				Toast.makeText(FirmwareUpgradeActivity.this, getResources().getString(R.string.UPDATE_OK), Toast.LENGTH_LONG).show();
				is_update = false;
				btn_down.setEnabled(false);

				// On success, the shown installed version becomes the server's version.
				String sub_string = parseVersion(update_info.get("version"), true);
				tv_old_version.setText(sub_string);
				tv_version_message.setText(R.string.ALREADY_UPGRADE);
			}
		}
	};
	
	/**
	 * The Activity calls this once per id; the four alert dialogs close the activity on OK, while
	 * the progress dialogs reuse instances created in onCreate so handlers can call isShowing
	 * before first display.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if ( id == DLG_FAIL_SDCARD ) {
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(getResources().getText(R.string.SD_CARD_NOT_FIND))
			.setCancelable(false)
			.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
		} else if (id == DLG_FAIL_SERVER) {
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(getResources().getText(R.string.FAIL_VERSION))
			.setCancelable(false)
			.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
		} else if (id == DLG_FAIL_DOWN) {
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(getResources().getText(R.string.FAIL_DOWN))
			.setCancelable(false)
			.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
		} else if(id == DLG_FAIL_WIFI) {
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(getResources().getText(R.string.WIFI_CONNECT_FAIL2))
			.setCancelable(false)
			.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
		} else if(id == DLG_DOWNLOADING) {
			dlg_downloading.setIcon(android.R.drawable.ic_dialog_info);
			dlg_downloading.setTitle(R.string.app_name);
			dlg_downloading.setMessage(getResources().getString(R.string.DOWNLOADING));
			dlg_downloading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg_downloading.setMax(100);
			dlg_downloading.setProgress(0);
			dlg_downloading.setCancelable(false);
			// Stops the transfer, deletes the partial file at the same path downFirmware used, and
			// resets state so the user can retry.
			dlg_downloading.setButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					server_ctrl.stopDownFirmware();
					String file_name;
					int idx;

					idx = update_info.get("path").lastIndexOf("/");
					file_name = update_info.get("path").substring(idx+1);

					String down_path = setupXmlManager.loadSavePath();
					File del_file = new File(down_path+"/"+file_name);
					del_file.delete();
					dlg_downloading.setProgress(0);
					is_update = false;
					btn_down.setEnabled(true);
				}
			});
			return dlg_downloading;
		} else if(id == DLG_UPDATING) {
			dlg_updating.setIcon(android.R.drawable.ic_dialog_info);
			dlg_updating.setTitle(R.string.app_name);
			dlg_updating.setMessage(getResources().getString(R.string.UPDATING));
			dlg_updating.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_updating.setCancelable(false);
			return dlg_updating;
		} else if (id == DLG_DOWN_INFO) {
			dlg_info.setIcon(android.R.drawable.ic_dialog_info);
			dlg_info.setTitle(R.string.app_name);
			dlg_info.setMessage(getResources().getString(R.string.READ_NEW_FIRMWARE_VER));
			dlg_info.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_info.setCancelable(false);
			dlg_info.setButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The same stop call ends the update.txt request.
					server_ctrl.stopDownFirmware();
					dlg_info.cancel();
				}
			});
			return dlg_info;
		} else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Dotted form "1.05.0012": major 1*10000000, minor 05*10000 = 50000, patch 0012 = 12, total
	 * 10050012. Undotted "1050012" uses shifted offsets for the same 10050012. A dot at index 0
	 * takes the undotted branch. Null, empty, short or non-digit input returns 0.
	 */
	public long parseVersion(String str_ver) {
		if (str_ver == null || str_ver.equals("")) {
			return 0;
		}

		long result = 0;

		try {
			if (str_ver.indexOf(".") > 0) {
				long major = Integer.parseInt(str_ver.substring(0, 1)) * 10000000;
				long minor = Integer.parseInt(str_ver.substring(2, 4)) * 10000;
				long patch = Integer.parseInt(str_ver.substring(5, 9));
				result = major + minor + patch;
			} else {
				long major = Integer.parseInt(str_ver.substring(0, 1)) * 10000000;
				long minor = Integer.parseInt(str_ver.substring(1, 3)) * 10000;
				long patch = Integer.parseInt(str_ver.substring(3, 7));
				result = major + minor + patch;
			}
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}
	
	/**
	 * Removes dots and keeps the first three digits, e.g. "1.05.0012" becomes "1050012" and then
	 * "v1.05". v must be non-null and have at least three characters after the dots are removed.
	 */
	public String parseVersion (String v, boolean lately) {
		String version;
		if (v.indexOf(".") > 0)
			v = v.replace(".", "");
		if ( lately )
			version = "v" + v.substring(0, 1) + "." +v.substring(1, 3);
		else
			version = "v" + v.substring(0, 1) + "." +v.substring(1, 3);
		return version;
	}
	
	
	@Override
	protected void onDestroy() {
		// Releases the FTP session, the HTTP transfer, the native FTP state and the polling timer
		// (only if a newer version ever created it).
		ftp.stop();
		server_ctrl.stopDownFirmware();
		
		jniUninitFTP();
		
		if (timer_ftp_checker != null)
			timer_ftp_checker.cancel();
		super.onDestroy();
	}

	/**
	 * jniGetState is expected to return 0 until the upload finishes; ftp_checker passes any
	 * non-zero result to h_update as UPDATE_STATE, and jniStateOK is called after that.
	 */
	public native int jniInitFTP(String path, String filename);
	public native int jniUninitFTP();
	public native int jniUploadFirmware();
	public native int jniGetState();
	public native int jniStateOK();

	/**
	 * Runs on the timer thread and hands the result to h_update so views change on the main
	 * thread. It cancels the timer on the first non-zero state, so only one outcome is reported.
	 */
	TimerTask ftp_checker = new TimerTask() {
		@Override
		public void run() {
			int state = jniGetState();

			if (state != 0) {
				Log.i("ftp2", "ftp checker err: "+state);
				dismissDialog(DLG_UPDATING);
				timer_ftp_checker.cancel();

				Message msg = h_update.obtainMessage();
				Bundle b = new Bundle();

				b.putInt("UPDATE_STATE", state);
				msg.setData(b);
				h_update.sendMessage(msg);

				jniStateOK();
			}
		}
	};
}
