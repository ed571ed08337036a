/*
 * Runs the account settings screen: it lets the user pick a save path, opens the setup editor that
 * matches the setup file found on the detected storage, and downloads firmware onto that storage.
 * Every firmware click first calls existsFile, which sets the static deviceModel and albaLength.
 * Single-image setups then compare versions in versionCheck and pass the download to ServerCtrl,
 * with results arriving first on h_down_update and then on h_down_firmware. Multi-image setups
 * show MULTI_DOWNLOAD_DIALOG, whose onPrepareDialog starts MultiDownThread; that thread reports
 * percentages through setNumWrite to netHandler on the main thread. threadState, fileCount,
 * firmName and usb_path are shared by the click handlers, the worker thread and the handlers, so
 * the storage lookup and existsFile must run before any download starts.
 */
package com.tordetec.nguard.accountsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordetec.nguard.R;
import com.tordetec.nguard.albasetup.AlbaOptionActivity;
import com.tordetec.nguard.filectrl.SDCardReader;
import com.tordetec.nguard.filectrl.StorageInfo;
import com.tordetec.nguard.firmwareupgrade.ServerCtrl;
import com.tordetec.nguard.sdsetup.OptionActivity;
import com.tordetec.nguard.sdsetup.SetupFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class AccountSetting extends Activity implements View.OnClickListener {

	/**
	 * Set by existsFile to one of three marker strings, or left null when no setup file is found;
	 * onClick, connectCheck and renameFile all branch on it.
	 */
	public static String deviceModel;
	private Context context;
	private Button btn_title_back;
	/**
	 * Becomes true once the update info has been parsed and the ServerCtrl download has started;
	 * h_down_firmware shows the failure dialog only while it is set, and the cancel button clears
	 * it.
	 */
	private boolean is_update = false;
	/**
	 * Key/value pairs parsed from the update info text; the "path" and "size" keys are read, and
	 * the map is cleared before each parse.
	 */
	private HashMap<String, String> update_info;
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	public final static int DLG_DOWN = 101;
	public final static int DLG_FAIL_SERVER = 102;
	public final static int DLG_FAIL_DOWN = 103;
	public final static int WARNING_DIALOG = 104;
	public final static int FIRM_SELECT_DIALOG = 105;
	public final static int SETUP_SELECT_DIALOG = 106;

	/**
	 * Root of the storage found on the last firmware click, or null when none was found; every
	 * downloaded file is written directly under it.
	 */
	private String usb_path;

	private RelativeLayout layout_EditPath;
	private RelativeLayout layout_DefaultPath;
	private RelativeLayout sdcard_setup;
	private RelativeLayout firmware_down;
	private ServerCtrl server_ctrl;

	private TextView edt_save_path;
	private ProgressDialog dlg_downloading;
	private String addr;

	/**
	 * Number of images for the detected multi-file model; only existsFile sets it, and it keeps
	 * its previous value when neither multi-file marker exists.
	 */
	private int albaLength = 0;

	/**
	 * Each entry is an info text on the update server for one image; connectCheck reads the image
	 * address and its size from it, in array order.
	 */
	private String[] alba2firmAddr = {
			"http://www.update-server.example/update/firmware/albatross2/CLBOOT.txt",
			"http://www.update-server.example/update/firmware/albatross2/MD7500P_Bootmain.txt",
			"http://www.update-server.example/update/firmware/albatross2/MD7500P_Eboot.txt",
			"http://www.update-server.example/update/firmware/albatross2/MD7500P_Kernel.txt",
			"http://www.update-server.example/update/firmware/albatross2/MD7500P_Meminfo.txt",
			"http://www.update-server.example/update/firmware/albatross2/MD7500P_Rootfs.txt" };
	private String[] albaminifirmAddr = {
			"http://www.update-server.example/update/firmware/albatross_mini/MD7200P_Boot.txt",
			"http://www.update-server.example/update/firmware/albatross_mini/MD7200P.txt" };
	/**
	 * Byte size of each image as text, allocated to albaLength by existsFile and filled by
	 * connectCheck; the download loop parses it to compute percentages.
	 */
	private String[] strsize;
	/**
	 * Download address per image; firmName holds the matching local target path, and the cancel
	 * button deletes those paths up to the first null.
	 */
	private String[] firmAddr;
	private String[] firmName;

	private SetupXMLManager setupXMLManager;
	private SetupFile accountSetup;
	private boolean isModel;
	private boolean isWiFi;

	/**
	 * Images finished by MultiDownThread; it is incremented on the worker thread, read by
	 * netHandler, and reset in onPrepareDialog and after completion.
	 */
	private int fileCount = 0;

	private MultiDownThread multiDownThread;

	private final static int MULTI_DOWNLOAD_DIALOG = 3;
	private ProgressDialog multi_downdialog;
	private final static int THREAD_RUNNING = 8;
	private final static int THREAD_STOP = 9;
	/**
	 * Volatile so the worker's loops see a THREAD_STOP written from the main thread.
	 */
	private volatile int threadState;
	/**
	 * Only the USB type triggers the eject warning after a finished download.
	 */
	private int storageType;

	/**
	 * Receives the result of ServerCtrl.DownUpdateInfo; DOWN_STATE -1 or an empty or null
	 * DOWN_INFO ends in the server-failure dialog, and other negative states are ignored.
	 */
	Handler h_down_update = new Handler() {

		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			int ret = bundle.getInt("DOWN_STATE");
			String down_info = bundle.getString("DOWN_INFO");
			if (ret < 0) {
				if (ret == -1) {
					dismissDialog(DLG_DOWN);
					showDialog(DLG_FAIL_SERVER);
				}
			} else {
				if (down_info == null) {
					dismissDialog(DLG_DOWN);
					showDialog(DLG_FAIL_SERVER);
				} else if (!down_info.equals("")) {
					// Lines that do not split into exactly two parts are skipped. For example,
					// "path=/fw/img.bin\nsize=2048" gives the file name img.bin, a full_size of
					// 2048 and the target usb_path + "/img.bin".
					String[] vals = down_info.split("\n");
					update_info.clear();
					for (int i = 0; i < vals.length; i++) {
						String[] param_val = vals[i].split("=");
						if (param_val.length == 2) {
							update_info.put(param_val[0], param_val[1]);
						}
					}
					int idx = update_info.get("path").lastIndexOf("/");
					String file_name = update_info.get("path").substring(
							idx + 1);
					// The size must be a decimal number, or parsing throws.
					long full_size = Long.parseLong(update_info.get("size"));
					is_update = true;
					server_ctrl.downFirmware(h_down_firmware,
							update_info.get("path"), full_size, usb_path + "/"
									+ file_name);
				} else {
					dismissDialog(DLG_DOWN);
					showDialog(DLG_FAIL_SERVER);
				}
			}
		}

	};

	/**
	 * DOWN_PER from ServerCtrl.downFirmware: a negative value means failure, 100 means done, 1 to
	 * 99 is progress, and 0 changes nothing.
	 */
	Handler h_down_firmware = new Handler() {

		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			int ret = bundle.getInt("DOWN_PER");

			if (ret < 0) {
				Log.i("ftp2", "firmware down exception!!");
				if (dlg_downloading.isShowing()) {
					dismissDialog(DLG_DOWN);
				}
				if (is_update) {
					showDialog(DLG_FAIL_DOWN);
				}
				// On failure, the partial file named after the last segment of the update path is
				// deleted from storage.
				int idx = update_info.get("path").lastIndexOf("/");
				String file_name = update_info.get("path").substring(idx + 1);
				File file = new File(usb_path + "/" + file_name);
				file.delete();
			} else if (ret == 100) {
				if (dlg_downloading.isShowing()) {
					Log.i("ftp2", "	Firmware Down OK");
					dlg_downloading.setProgress(0);
					dismissDialog(DLG_DOWN);

					// The eject warning appears only for USB storage.
					if (storageType == StorageInfo.TYPE_USB)
						showDialog(WARNING_DIALOG);
				}
			} else if (ret > 0 && ret < 100) {
				dlg_downloading.setProgress(ret);
			}
		}

	};

	/**
	 * The two progress dialogs are created here once, so onCreateDialog only configures these same
	 * instances.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountsetting);
		context = this;
		setupXMLManager = new SetupXMLManager(this);
		edt_save_path = (TextView) findViewById(R.id.save_path_change);

		layout_EditPath = (RelativeLayout) findViewById(R.id.layout_editpath);
		layout_EditPath.setOnClickListener(this);
		layout_DefaultPath = (RelativeLayout) findViewById(R.id.layout_defaultpath);
		layout_DefaultPath.setOnClickListener(this);
		sdcard_setup = (RelativeLayout) findViewById(R.id.sdcard_setup);
		sdcard_setup.setOnClickListener(this);
		firmware_down = (RelativeLayout) findViewById(R.id.firmware_down);
		firmware_down.setOnClickListener(this);
		// The firmware entry is hidden when the screen is built.
		firmware_down.setVisibility(View.GONE);

		update_info = new HashMap<String, String>();
		server_ctrl = new ServerCtrl();
		dlg_downloading = new ProgressDialog(this);

		multi_downdialog = new ProgressDialog(this);
	}


	/**
	 * Result of splitting a save path into its parent directory (with a trailing slash) and its
	 * last component.
	 */
	public class PathInfo {
		public String path;
		public String folder;
	}

	/**
	 * Splits at the last slash: "/mnt/sdcard/Video" gives the path "/mnt/sdcard/" and the folder
	 * "Video". A path ending in a slash has an empty folder, which is replaced by the app name.
	 */
	public PathInfo getHighPath(String path) {
		PathInfo pathinfo = new PathInfo();
		int sprit_position = path.lastIndexOf("/");
		pathinfo.path = path.substring(0, sprit_position) + "/";
		pathinfo.folder = path.substring(sprit_position + 1, path.length());
		if (pathinfo.path.equals("")) {
			pathinfo.path = setupXMLManager.getDefaultSavePath() + "/";
		}

		if (pathinfo.folder.equals("")) {
			pathinfo.folder = getResources().getString(R.string.app_name);
		}
		return pathinfo;
	}

	/**
	 * Checks the three marker files in priority order; the first lives under "setup" and the other
	 * two under "Setup". When findStorage returns null, getPath throws, the exception is caught
	 * and deviceModel stays null, which callers turn into the insert-card alert.
	 */
	public void existsFile() {
		deviceModel = null;
		SDCardReader sd_reader = new SDCardReader(this);
		StorageInfo storage = sd_reader.findStorage();
		try {
			File nadafile = new File(storage.getPath() + "/setup/setup.ini");

			File alba2file = new File(storage.getPath()
					+ "/Setup/albatrossII.ini");
			File albaminifile = new File(storage.getPath()
					+ "/Setup/albatrossmini.ini");

			if (nadafile.exists() == true) {
				Log.i("ji", "nadafile Exists");
				deviceModel = "nadafile";
			} else if (alba2file.exists() == true) {
				Log.i("ji", "alba2file Exists");
				deviceModel = "alba2file";
				albaLength = alba2firmAddr.length;
			} else if (albaminifile.exists() == true) {
				Log.i("ji", "albaminifile Exists");
				deviceModel = "albaminifile";
				albaLength = albaminifirmAddr.length;
			}
			// strsize is reallocated on every call, so its length always matches the current
			// albaLength.
			strsize = new String[albaLength];

			Log.i("ji", "albaLength : " + albaLength);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_editpath: {
			Intent intent = new Intent(this, SavePath.class);
			String path = setupXMLManager.loadSavePath();
			PathInfo pathinfo = getHighPath(path);
			intent.putExtra("aspath", pathinfo.path);
			intent.putExtra("asfolder", pathinfo.folder);
			startActivity(intent);
		}
			break;
		case R.id.layout_defaultpath: {
			Intent intent = new Intent(this, PathDefault.class);
			startActivity(intent);
		}
			break;
		// A null deviceModel makes equals throw here, and the catch turns that into the
		// insert-card alert; the two multi-image editors also receive a model extra.
		case R.id.sdcard_setup: {
			existsFile();
			try {
				if (deviceModel.equals("nadafile") == true) {
					Log.i("ji", "nadafile Exists");
					Intent intent = new Intent(this, OptionActivity.class);
					OptionActivity.is_wifi_setup = false;
					startActivity(intent);
				} else if (deviceModel.equals("alba2file") == true) {
					Log.i("ji", "alba2file Exists");
					Intent intent = new Intent(this, AlbaOptionActivity.class);
					intent.putExtra("albatross", "alba2");
					OptionActivity.is_wifi_setup = false;
					startActivity(intent);
				} else if (deviceModel.equals("albaminifile") == true) {
					Log.i("ji", "albaminifile Exists");
					Intent intent = new Intent(this, AlbaOptionActivity.class);
					intent.putExtra("albatross", "albamini");
					OptionActivity.is_wifi_setup = false;
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				alert(R.string.INSERT_SDCARD);
			}
		}
			break;
		// Checks run in order: network first, then storage and model, then the model-specific
		// flow.
		case R.id.firmware_down: {
			existsFile();
			SDCardReader sd_reader = new SDCardReader(this);
			StorageInfo storage = sd_reader.findStorage();
			if (storage == null) {
				usb_path = null;
			} else {
				usb_path = storage.getPath();
				storageType = storage.getType();
			}

			if (isOnline() == false) {
				alert(R.string.REG_STATUS_TIME_OUT);
			} else if (usb_path == null || deviceModel == null) {
				alert(R.string.INSERT_SDCARD);
			} else if (deviceModel.equals("nadafile") == true) {
				// accountSetup must be set here before versionCheck, which reads VERSION from it.
				accountSetup = new SetupFile(usb_path + "/setup/", "setup.ini");
				isModel = accountSetup.checkSection("SYSTEM", "MODEL");
				Log.i("ji", "isModel : " + isModel);
				isWiFi = accountSetup.checkSection("WIFI", "TIMEOUT");
				Log.i("ji", "isWiFi : " + isWiFi);
				// With a MODEL key present, only one model name is accepted; otherwise the channel
				// count decides, and only 4 or 2 channels pass. Other values show the alert and
				// break out of the switch.
				if (isModel == true) {
					String modelName = accountSetup.getINI("SYSTEM", "MODEL");
					Log.i("ji", "modelName : " + modelName);
					if (modelName.trim().equals("NG-400HW") == true) {
						addr = "http://www.update-server.example/update/firmware/visioneye_quattro_eng/update.txt";
					} else {
						alert(R.string.INSERT_SDCARD);
						break;
					}
				} else {
					int max_ch = accountSetup.getMaxchannel();
					if (max_ch == 4) {
						addr = "http://www.update-server.example/update/firmware/visioneye_quattro_eng/update.txt";
					} else if (max_ch == 2) {
						if (isWiFi == true) {
							addr = "http://www.update-server.example/update/firmware/visioneye_quattro_eng/update.txt";
						} else {
							addr = "http://www.update-server.example/update/firmware/visioneye_quattro_eng/update.txt";
						}
					} else {
						alert(R.string.INSERT_SDCARD);
						break;
					}
				}
				// Blocks until update.txt has been fetched and read, then returns 1 (newer
				// version), 0 (not newer) or -1 (failure).
				int versioncheck = versionCheck(addr, usb_path);
				Log.i("ji", "address : " + addr);
				Log.i("ji", "versioncheck : " + versioncheck);
				if (usb_path == null) {
					alert(R.string.INSERT_SDCARD);
				} else if (versioncheck == 1) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(this)
							.setIcon(R.drawable.icon)
							.setTitle(R.string.app_name)
							.setMessage(
									context.getResources().getString(
											R.string.DOWN_QUESTION))
							.setPositiveButton(
									context.getResources().getString(
											R.string.OK),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Confirming starts the fetch of the update info, and
											// the flow continues in h_down_update while the
											// progress dialog is shown.
											server_ctrl.DownUpdateInfo(
													h_down_update, addr);
											showDialog(DLG_DOWN);
										}
									})
							.setNegativeButton(
									context.getResources().getString(
											R.string.CANCEL), null);
					dlg.show();
				} else if (versioncheck == 0) {
					alert(R.string.ALREADY_UPGRADE);
				} else if (versioncheck == -1) {
					alert(R.string.REG_STATUS_TIME_OUT);
				}
			} else if (deviceModel.equals("alba2file") == true) {
				// Multi-image models skip the version check; confirming shows
				// MULTI_DOWNLOAD_DIALOG, whose onPrepareDialog starts the worker.
				AlertDialog.Builder dlg = new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.app_name)
						.setMessage(
								context.getResources().getString(
										R.string.DOWN_QUESTION))
						.setPositiveButton(
								context.getResources().getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										showDialog(MULTI_DOWNLOAD_DIALOG);
									}
								})
						.setNegativeButton(
								context.getResources().getString(R.string.CANCEL),
								null);
				dlg.show();
			} else if (deviceModel.equals("albaminifile") == true) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.app_name)
						.setMessage(
								context.getResources().getString(
										R.string.DOWN_QUESTION))
						.setPositiveButton(
								context.getResources().getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										showDialog(MULTI_DOWNLOAD_DIALOG);
									}
								})
						.setNegativeButton(
								context.getResources().getString(R.string.CANCEL),
								null);
				dlg.show();
			}
		}
			break;
		}
	}

	/**
	 * Compares VERSION from setup.ini with the "version" value of the downloaded update.txt, both
	 * passed through parseVersion. For example, "1.02.0003" against "1.02.0010" gives 1020003 <
	 * 1020010 and returns 1. Equal or older versions return 0, and a failed download or missing
	 * version line returns -1. The local is_update hides the field of the same name.
	 */
	public int versionCheck(String add, String path) {
		int is_update = 0;
		String ver = accountSetup.getINI("SYSTEM", "VERSION");
		long old_ver = parseVersion(ver.trim());

		boolean check = txtfileDown(add, path + "/update.txt");
		String new_info = check ? getInfo(path + "/update.txt") : null;
		if (new_info == null) {
			is_update = -1;
		} else {
			long new_ver = parseVersion(new_info.trim());
			Log.i("ji", "old_version : " + old_ver);
			Log.i("ji", "new_version : " + new_ver);
			if (old_ver < new_ver)
				is_update = 1;
		}
		return is_update;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reloads the stored save path on every resume, so the label shows the current value after
	 * returning from another screen.
	 */
	protected void onResume() {
		String path = setupXMLManager.loadSavePath();
		edt_save_path.setText(path);

		super.onResume();
	}

	/**
	 * Modal message for a string resource; only the Close button dismisses it.
	 */
	public void alert(int id) {
		AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon).setTitle(R.string.app_name)
				.setMessage(id).setCancelable(false)
				.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		exceptionDialog.show();
	}

	/**
	 * The Activity calls this once per id, reuses the result on later showDialog calls, and runs
	 * onPrepareDialog before each showing.
	 */
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dlg = null;

		if (id == DLG_DOWN) {
			dlg_downloading.setIcon(R.drawable.icon);
			dlg_downloading.setTitle(R.string.app_name);
			dlg_downloading.setMessage(getResources().getString(
					R.string.FIRM_DOWN_ING));
			dlg_downloading.setProgressStyle(dlg_downloading.STYLE_HORIZONTAL);
			dlg_downloading.setMax(100);
			dlg_downloading.setProgress(0);
			dlg_downloading.setCancelable(false);
			// Cancel stops the ServerCtrl download, deletes the partial file if update info was
			// parsed, and resets the progress and is_update.
			dlg_downloading.setButton(getResources().getString(R.string.CANCEL),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							server_ctrl.stopDownFirmware();
							if (update_info.size() > 0) {
								int idx = update_info.get("path").lastIndexOf(
										"/");
								String file_name = update_info.get("path")
										.substring(idx + 1);
								File file = new File(usb_path + "/" + file_name);
								file.delete();
							}
							dlg_downloading.setProgress(0);
							is_update = false;
						}
					});
			dlg = dlg_downloading;

		} else if (id == DLG_FAIL_SERVER) {
			// Both failure dialogs finish the activity when OK is pressed.
			dlg = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(getResources().getText(R.string.FAIL_DOWN))
					.setCancelable(false)
					.setNeutralButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
		} else if (id == DLG_FAIL_DOWN) {
			dlg = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(
							getResources().getText(R.string.FIRM_DOWN_FAIL))
					.setCancelable(false)
					.setNeutralButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
		}

		else if (id == WARNING_DIALOG) {
			// The warning is shown directly from its builder; the value handed back for this id is
			// whatever the base class returns.
			AlertDialog.Builder warningDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.app_name)
					.setMessage(R.string.WARNING_USB_EJECT)
					.setCancelable(false)
					.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			warningDialog.show();
			dlg = super.onCreateDialog(id, bundle);
		}

		else if (id == MULTI_DOWNLOAD_DIALOG) {
			multi_downdialog.setIcon(R.drawable.icon);
			multi_downdialog.setTitle(R.string.app_name);
			multi_downdialog.setMessage(getResources().getString(
					R.string.FIRM_DOWN_ING));
			multi_downdialog
					.setProgressStyle(multi_downdialog.STYLE_HORIZONTAL);
			multi_downdialog.setMax(100);
			multi_downdialog.setProgress(0);
			multi_downdialog.setCancelable(false);
			// Cancel sets the stop flag, interrupts the worker and waits for it to end, then
			// deletes the files listed in firmName up to the first null entry.
			multi_downdialog.setButton(
					getResources().getString(R.string.CANCEL),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							threadStop(THREAD_STOP);
							multiDownThread.interrupt();
							try {
								multiDownThread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							multi_downdialog.setProgress(0);
							multi_downdialog.dismiss();
							for (int i = 0; i < albaLength; i++) {
								Log.d("ji",
										"Delete File Name : " + firmName[i]);
								if (firmName[i] == null) {
									break;
								} else {
									File deleteFile = new File(firmName[i]);
									deleteFile.delete();
								}
							}
						}
					});
			return multi_downdialog;
		}

		else {
			dlg = super.onCreateDialog(id, bundle);
		}

		return dlg;
	}

	/**
	 * Runs before every showing. For the multi dialog it resets fileCount and starts a fresh
	 * worker, which sets threadState back to THREAD_RUNNING itself.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		if (id == DLG_DOWN) {
			dlg_downloading.setProgress(0);
		} else if (id == MULTI_DOWNLOAD_DIALOG) {
			threadStop(THREAD_STOP);
			fileCount = 0;
			multiDownThread = new MultiDownThread();
			multiDownThread.start();
		}
		super.onPrepareDialog(id, dialog, bundle);
	}

	/**
	 * Copies the response body to fileName in 1 KB chunks and returns true only if the whole copy
	 * finishes; an IOException returns false. The target file is opened before the connection.
	 */
	public boolean txtfileDown(String address, String fileName) {

		boolean result = false;

		try {

			URL url = new URL(address); // 다운로드 주소

			OutputStream out = new BufferedOutputStream(new FileOutputStream(
					fileName));

			URLConnection conn = url.openConnection();

			InputStream in = conn.getInputStream();

			byte[] buffer = new byte[1024];

			int numRead = 0;

			while ((numRead = in.read(buffer)) != -1) {

				out.write(buffer, 0, numRead);

			}

			in.close();

			out.close();

			result = true;

		} catch (IOException e) {

			e.printStackTrace();

		}

		return result;

	}

	/**
	 * Scans key=value lines and keeps the value of the last "version" line; the file is deleted
	 * after reading. The result is null when there is no such line or an IOException occurs.
	 */
	public String getInfo(String _filename) {

		String filename = _filename;

		FileInputStream fis;

		BufferedReader br;

		File txtFile;

		String readline;

		String info = null;

		try {

			fis = new FileInputStream(filename);

			br = new BufferedReader(new InputStreamReader(fis));

			while ((readline = br.readLine()) != null) {

				String[] sp = readline.split("=");

				if (sp[0].equals("version")) {

					info = sp[1];

				}

			}

			txtFile = new File(filename);

			txtFile.delete();

			fis.close();

			br.close();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return info;

	}

	// 숫자 데이타 형식으로 변환
	private long parseVersion(String str_ver) {
		// A dotted string takes the characters at positions 0, 2-3 and 5-8: "1.02.0003" becomes
		// "1" + "02" + "0003" = 1020003. Otherwise the whole string is parsed. An empty string, or
		// any substring or parse failure, yields 0.
		long version = 0;
		if (str_ver.equals(""))
			return version;

		try {
			if (str_ver.indexOf(".") > 0) {
				String v1 = str_ver.substring(0, 1);
				String v2 = str_ver.substring(2, 4);
				String v3 = str_ver.substring(5, 9);
				version = Integer.parseInt(v1 + v2 + v3);
			} else {
				version = Integer.parseInt(str_ver);
			}
		}catch (Exception err) {
		}

		return version;
	}

	/**
	 * For each image, reads the info text to get the image address, builds the local names from
	 * last path segments, and fetches the size through getSize. Returns false at the first missing
	 * address or size and true otherwise, so it needs existsFile to have sized albaLength and
	 * strsize first.
	 */
	public boolean connectCheck() {
		boolean result = false;
		SDCardReader sd_reader = new SDCardReader(this);
		StorageInfo storage = sd_reader.findStorage();

		String[] updateName = new String[albaLength];
		firmAddr = new String[albaLength];
		firmName = new String[albaLength];

		for (int i = 0; i < albaLength; i++) {
			if (deviceModel.equals("alba2file") == true) {
				updateName[i] = storage.getPath() + "/"
						+ getFileName(alba2firmAddr[i]);
				firmAddr[i] = getInfo(alba2firmAddr[i], updateName[i]);
				if (firmAddr[i] == null) {
					return result;
				}
				firmName[i] = storage.getPath() + "/"
						+ getFileName(firmAddr[i]);
				strsize[i] = getSize(alba2firmAddr[i]);
			} else if (deviceModel.equals("albaminifile") == true) {
				updateName[i] = storage.getPath() + "/"
						+ getFileName(albaminifirmAddr[i]);
				firmAddr[i] = getInfo(albaminifirmAddr[i], updateName[i]);
				if (firmAddr[i] == null) {
					return result;
				}
				firmName[i] = storage.getPath() + "/"
						+ getFileName(firmAddr[i]);
				strsize[i] = getSize(albaminifirmAddr[i]);
			}
			if (strsize[i] == null) {
				return result;
			}
			Log.i("ji", "updateName : " + updateName[i]);
			Log.i("ji", "firmAddr : " + firmAddr[i]);
			Log.i("ji", "firmName : " + firmName[i]);
			Log.i("ji", "strsize[i] : " + strsize[i]);
		}
		return true;
	}

	/**
	 * Pauses one second before each image and uses 3-second timeouts; the loops end once
	 * threadState changes. An image that throws is logged, is not counted in fileCount, and the
	 * next image is tried.
	 */
	class MultiDownThread extends Thread {
		public void run() {
			threadState = THREAD_RUNNING;
			if (connectCheck() == true) {
				for (int i = 0; i < albaLength && threadState == THREAD_RUNNING; i++) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					try {
						URL url = new URL(firmAddr[i]);

						OutputStream out = new BufferedOutputStream(
								new FileOutputStream(firmName[i]));
						URLConnection conn = url.openConnection();
						conn.setConnectTimeout(3000);
						conn.setReadTimeout(3000);
						InputStream in = conn.getInputStream();
						byte[] buffer = new byte[1024];

						long numWrite = 0;
						int numRead = 0;
						double per;

						while (((numRead = in.read(buffer)) != -1)
								&& (threadState == THREAD_RUNNING)) {
							out.write(buffer, 0, numRead);
							numWrite += numRead;
							// Percentage of the expected size: with a size of "2048" and 1024
							// bytes written, per = 1024 / 2048 * 100 = 50.
							per = numWrite
									/ Double.valueOf(Integer
											.parseInt(strsize[i])) * 100.0;
							setNumWrite((int) per);
						}
						fileCount++;
						if (threadState == THREAD_RUNNING)
							setNumWrite(100); // the handler checks the count it now holds

						Log.i("ji", "fileCount : " + fileCount);

						in.close();
						out.close();

					} catch (FileNotFoundException e) {
						Log.e("ji", "FileNotFoundException : " + e.getMessage());
					} catch (IOException e) {
						Log.e("ji", "IOException : " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Writes the volatile state flag that the worker's loops poll.
	 */
	public void threadStop(int mState) {
		threadState = mState;
	}

	/**
	 * Runs on the main thread. It finishes only when fileCount equals albaLength and the
	 * percentage is at least 100; it then stops the worker, closes the dialog, renames the boot
	 * image and warns about USB ejection.
	 */
	public Handler netHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int per = msg.getData().getInt("PER");
			multi_downdialog.setProgress(per);

			if (fileCount == albaLength && per >= 100) {

				threadStop(THREAD_STOP);
				multiDownThread.interrupt();
				try {
					multiDownThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				multi_downdialog.setProgress(0);
				multi_downdialog.cancel();
				fileCount = 0;

				renameFile();

				if (storageType == StorageInfo.TYPE_USB)
					showDialog(WARNING_DIALOG);
			}
		}
	};

	/**
	 * Packs the percentage under "PER" and posts it to netHandler; it is called from the worker
	 * thread.
	 */
	public void setNumWrite(int _total) {
		Message msg = netHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("PER", _total);
		msg.setData(bundle);
		netHandler.sendMessage(msg);
	}

	/**
	 * Reads the response into a 1024-byte buffer, splits it on CRLF, and returns the value of the
	 * last line that splits into exactly two parts on "=". On an IOException the buffer is still
	 * parsed, and with no such line the result is null.
	 */
	public String getInfo(String address, String _filename) {
		String info = null;
		String[] val;
		byte[] buffer = new byte[1024];

		try {
			URL url = new URL(address);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			InputStream in = conn.getInputStream();

			while (in.read(buffer) != -1) {
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		val = new String(buffer).split("\r\n");
		for (int i = 0; i < val.length; i++) {
			String[] param_val = val[i].split("=");
			if (param_val.length == 2) {
				info = param_val[1];
			}
		}
		return info;

	}

	/**
	 * Reads the body only on HTTP 200, skips the first line, and keeps the last "size" value. Any
	 * exception, including a failed cast or connection, returns null.
	 */
	public String getSize(String _filename) {

		String filename = _filename;

		HttpURLConnection conn = null;
		String strSize = null;

		try {
			conn = (HttpURLConnection) new URL(filename).openConnection();

			if (conn != null) {
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(3000);
				conn.setUseCaches(false);

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					System.out.println("getUpdateInfo HTTP_OK");
					BufferedReader br = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					String line;
					br.readLine();
					// 속성값에 대한 읽기
					while (true) {
						line = br.readLine();
						if (line == null)
							break;
						System.out.println(line);
						String[] val = line.split("=");
						if (val[0].equals("size")) {
							strSize = val[1];
						}
					}
				}
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strSize;

	}

	/**
	 * Returns the text after the last slash, or the whole string when there is no slash.
	 */
	public String getFileName(String fileinfo) {

		int idx = fileinfo.lastIndexOf("/");
		String name = fileinfo.substring(idx + 1);
		return name;
	}

	/**
	 * After all images are downloaded, renames the model's boot image on the storage root to its
	 * final name, and only if that file exists.
	 */
	public void renameFile() {

		String nameStr = null;
		String renameStr = null;

		File filename;
		File filerename;

		if (deviceModel.equals("alba2file") == true) {
			nameStr = "CLBOOT.bin";
			renameStr = "CLBOOT.SYS";
		} else if (deviceModel.equals("albaminifile") == true) {
			nameStr = "MD7200P_Boot.bin";
			renameStr = "MD7200P_Boot";
		}

		filename = new File(usb_path + "/" + nameStr);
		filerename = new File(usb_path + "/" + renameStr);

		if (filename.exists() == true)
			filename.renameTo(filerename);

	}

	/**
	 * Checks Wi-Fi first, then mobile data, and counts CONNECTING as online. A
	 * NullPointerException, such as from a network type with no info, returns false.
	 */
	public boolean isOnline() {
		boolean result = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			android.net.NetworkInfo.State wifi = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (wifi == android.net.NetworkInfo.State.CONNECTED
					|| wifi == android.net.NetworkInfo.State.CONNECTING) {
				result = true;
			} else {
				android.net.NetworkInfo.State mobile = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.getState();
				if (mobile == android.net.NetworkInfo.State.CONNECTED
						|| mobile == android.net.NetworkInfo.State.CONNECTING) {
					result = true;
				}
			}

		} catch (NullPointerException e) {
			result = false;
		}
		return result;
	}

}
