/*
 * Runs a settings menu for a device configuration file named setup.ini. The file is read from
 * local storage found by SDCardReader or, in remote mode (is_wifi_setup), fetched and sent back
 * through native FTP calls. Each remote transfer follows the same order: show a non-cancelable
 * spinner, load the save path, start a one-second Timer running WorkTask, then call jniInitFTP and
 * jniDownSetupINI. WorkTask polls jniGetState off the main thread and posts the first non-zero
 * state to h_update, which dismisses the spinner and either continues, finishes or shows an alert.
 * The public static flags outlive the activity, so onCreate resets them, and onDestroy releases
 * the timer, the downloaded file and native FTP.
 */
package com.tordetec.nguard.sdsetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.filectrl.SDCardReader;
import com.tordetec.nguard.filectrl.StorageInfo;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class OptionActivity extends Activity implements View.OnClickListener{

	/**
	 * Handle to setup.ini; onClick opens a sub-screen only while this file exists.
	 */
	public static File optioniniFile;
	private TextView dateAndtime, videoSetting, audioSetting, sensorSetting, storagesetting, dischargesetting, verinfo;
	private RelativeLayout wifisetting;
	/**
	 * Directory holding setup.ini: the storage root plus "/setup" in local mode, or the
	 * SetupXMLManager save path in remote mode.
	 */
	public static String mSDpath = null;
	public static String fileName = "setup.ini";
	/**
	 * When true in remote mode, a back press offers to upload, and a state of 1 is handled as
	 * upload completion.
	 */
	public static boolean is_change = false;
	/**
	 * Chooses the reboot alert instead of finishing once an upload completes.
	 */
	public static boolean is_reboot = false;
	/**
	 * Set after DateTime returns OK, so that the next state of 1 starts the clock-setting step.
	 */
	public boolean is_time_change = false;
	/**
	 * Mode switch read in onCreate but never reset here, so it must be set before this activity
	 * starts.
	 */
	public static boolean is_wifi_setup = false;
	/**
	 * Non-null while a transfer is being polled; WorkTask nulls it when it stops, and
	 * onBackPressed uses default back handling while it is set.
	 */
	private Timer timer_checker_ftp;
	/**
	 * Assigned only when storage was found; onBackPressed compares it with StorageInfo.TYPE_USB.
	 */
	private int storageType;
	private ProgressDialog dlg_downloading, dlg_updating, dlg_time_change;
	private TextView titleText;
	
	public native int jniInitFTP(String dir, String file);
	public native int jniDownSetupINI(int up);
	public native int jniUninitFTP();
	public native int jniGetState();
	public native int jniStateOK();
	public native int jniSetTime(long time);
	
	/**
	 * Ids passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	public final int DLG_DOWN = 1;
	public final int DLG_UPDATE = 2;
	public final int DLG_TIME = 3;
	
	/**
	 * INI section and key holding the firmware version shown in verinfo.
	 */
	private String versionSection = "SYSTEM";
	private String versionKey = "VERSION";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.optionactivity); 
		
		titleText = (TextView)findViewById(R.id.titletextView);
		if(is_wifi_setup)
			titleText.setText(R.string.REMOTE_SETUP);
		else
			titleText.setText(R.string.SD_CARD_SETUP);
		
		// Static state survives from an earlier instance, so it is cleared before either mode
		// runs.
		mSDpath = null;
		optioniniFile = null;
		is_reboot = false;
		is_change = false;
		
		// Built up front so h_update can call isShowing on any of them, even one never shown.
		dlg_downloading = new ProgressDialog(this);
		dlg_updating = new ProgressDialog(this);
		dlg_time_change = new ProgressDialog(this);
		
		Log.i("BRAND", Build.BRAND);
		Log.i("DEVICE", Build.DEVICE);
		Log.i("ID", Build.ID);
		Log.i("MANUFACTURER", Build.MANUFACTURER);
		Log.i("MODEL", Build.MODEL);
		Log.i("PRODUCT", Build.PRODUCT);
		int osVersion = android.os.Build.VERSION.SDK_INT;
		Log.i("Android OS Version", "" + osVersion);
		
		if(is_wifi_setup)
		{
			showDialog(DLG_DOWN);
			SetupXMLManager setupXmlmanager = new SetupXMLManager(this);
			mSDpath = setupXmlmanager.loadSavePath();
			timer_checker_ftp = new Timer();
			// First poll runs at once, then every 1000 ms until a non-zero state arrives.
			timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
			jniInitFTP(mSDpath, "setup.ini");
			// The argument 1 is used only here, paired with the downloading dialog; uploads pass
			// 0.
			jniDownSetupINI(1);
		}
		else
		{
			SDCardReader sd_reader = new SDCardReader(this);
			StorageInfo s = sd_reader.findStorage();
			String SDpath;
			if(s == null)
				SDpath = null;
			else
			{
				SDpath = s.getPath();
				storageType = s.getType();
			}		
	
			// If no storage was found, mSDpath stays null and the check below shows the
			// insert-card alert.
			if(SDpath != null)
				mSDpath = SDpath + "/setup";
		}
		
		dateAndtime = (TextView)findViewById(R.id.setup_date_time);
		dateAndtime.setOnClickListener(this);
		videoSetting = (TextView)findViewById(R.id.setup_video);
		videoSetting.setOnClickListener(this);
		audioSetting = (TextView)findViewById(R.id.setup_audio);
		audioSetting.setOnClickListener(this);
		sensorSetting = (TextView)findViewById(R.id.setup_sensor);
		sensorSetting.setOnClickListener(this);
		storagesetting = (TextView)findViewById(R.id.setup_storage);
		storagesetting.setOnClickListener(this);
		dischargesetting = (TextView)findViewById(R.id.setup_blockvoltage);
		dischargesetting.setOnClickListener(this);
		wifisetting = (RelativeLayout)findViewById(R.id.setup_wifisetting);
		wifisetting.setOnClickListener(this);
		// Hidden, so its onClick case cannot be reached by a tap while it stays hidden.
		wifisetting.setVisibility(View.GONE);
		verinfo = (TextView)findViewById(R.id.info_version);
		
		// Local mode reads the file at once; remote mode waits for state 1 in h_update.
		if(is_wifi_setup == false)
		{
			optioniniFile = new File(mSDpath+"/"+fileName);
			Log.i("File Path", ""+optioniniFile);
			if(mSDpath == null || optioniniFile.exists() == false)
			{
				alert(R.string.INSERT_SDCARD);
				return;
			}
			
			SetupFile optionSetup = new SetupFile(mSDpath, fileName);
			
			String verStr = optionSetup.getINI(versionSection, versionKey);
		
			// Needs at least three characters after trimming; for example "105" becomes "v1.05"
			// (first digit, a dot, then the next two).
			if(verStr != null && verStr.trim().length() >= 3)
			{
				String versionStr = "v" + verStr.trim().substring(0, 1) + "." + verStr.trim().substring(1, 3);
				verinfo.setText(getResources().getString(R.string.FIRM_VER) + " " + versionStr);
			}
		}
	}
	
	/**
	 * Non-cancelable alert whose only button finishes the activity, so every path that calls it
	 * ends this screen.
	 */
	public void alert(int id){
		AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name).setMessage(id).setCancelable(false).setNeutralButton(R.string.CLOSE, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		exceptionDialog.show();
	}

	/**
	 * Taps are ignored until setup.ini exists, which in remote mode means until the download
	 * succeeds.
	 */
	public void onClick(View v) {

		if(optioniniFile != null && optioniniFile.exists())
		{
			switch(v.getId())
			{ 
				case R.id.setup_date_time :
					Intent intent1 = new Intent(this, DateTime.class);
					// Request codes 100 and 200 are matched in onActivityResult to start an
					// upload.
					startActivityForResult(intent1, 100);
					break;
					
				case R.id.setup_video :
	            	Intent intent2 = new Intent(this, VideoSetup.class);
	            	startActivity(intent2);
	            	break;
					
				case R.id.setup_audio :
					Intent intent3 = new Intent(this, AudioSetup.class);
	            	startActivity(intent3);
	            	break;
					
				case R.id.setup_sensor :
					Intent intent4 = new Intent(this, SensorSetup.class);
	            	startActivity(intent4);
	            	break;
					
				case R.id.setup_storage :
					Intent intent5 = new Intent(this, StorageSetup.class);
	            	startActivityForResult(intent5, 200);
	            	break;
					
				case R.id.setup_blockvoltage :
					Intent intent6 = new Intent(this, BlockVoltage.class);
	            	startActivity(intent6);
	            	break;

				case R.id.setup_wifisetting:
					Intent intent7 = new Intent(this, WiFiSetup.class);
	            	startActivity(intent7);
	            	break;
	
				default : 
					break;
			}
		}
	}
	
	/**
	 * Checks in order: polling in progress, then unsaved remote changes, then a USB volume, and
	 * otherwise just finishes.
	 */
	public void onBackPressed()
	{
		if(timer_checker_ftp != null)
		{
			super.onBackPressed();
		}
		else if (is_wifi_setup && is_change)
		{
			AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name).setMessage(R.string.QUESTION_SAVE).setCancelable(false).setNeutralButton(R.string.OK, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Starts an upload (argument 0); since is_change is still true, h_update
						// treats the resulting state 1 as upload completion.
						showDialog(DLG_UPDATE);
						SetupXMLManager setupXmlmanager = new SetupXMLManager(OptionActivity.this);
						mSDpath = setupXmlmanager.loadSavePath();
						timer_checker_ftp = new Timer();
						timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
						jniInitFTP(mSDpath, "setup.ini");
						jniDownSetupINI(0);

				}
			}).setNegativeButton(R.string.CANCEL, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			exceptionDialog.show();
		}
		else if(storageType == StorageInfo.TYPE_USB)
		{
			AlertDialog.Builder warningDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.app_name).setMessage(R.string.WARNING_USB_EJECT).setCancelable(false).setNeutralButton(R.string.CLOSE, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			warningDialog.show();
		}
		else
		{
			finish();		
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.i("ftp2", "onPause is_change: " + is_change);
	}
	
	/**
	 * Called once per id by showDialog to configure the dialogs built in onCreate; each is
	 * non-cancelable so a transfer cannot be dismissed by the user.
	 */
	protected Dialog onCreateDialog(int id)	{
		if(id == DLG_DOWN)
		{
			dlg_downloading.setIcon(android.R.drawable.ic_dialog_info);
			dlg_downloading.setTitle(R.string.app_name);
			dlg_downloading.setMessage(getResources().getString(R.string.SETUP_DOWNLOADING));
			dlg_downloading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_downloading.setCancelable(false);
			
			return dlg_downloading;
		}
		else if(id == DLG_UPDATE)
		{
			dlg_updating.setIcon(android.R.drawable.ic_dialog_info);
			dlg_updating.setTitle(R.string.app_name);
			dlg_updating.setMessage(getResources().getString(R.string.UPDATING));
			dlg_updating.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_updating.setCancelable(false);
			
			return dlg_updating;
		}
		else if(id == DLG_TIME)
		{
			dlg_time_change.setIcon(android.R.drawable.ic_dialog_info);
			dlg_time_change.setTitle(R.string.app_name);
			dlg_time_change.setMessage(getResources().getString(R.string.TIME_CHAGE_ING));
			dlg_time_change.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_time_change.setCancelable(false);
			
			return dlg_time_change;
		}

		return super.onCreateDialog(id);
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK starts work: code 100 uploads and then sets the clock, and code 200
		// uploads only.
		if(resultCode==RESULT_OK) {
			if(requestCode == 100)
			{
				showDialog(DLG_TIME);
				
				SetupXMLManager setupXmlmanager = new SetupXMLManager(this);
				mSDpath = setupXmlmanager.loadSavePath();
				timer_checker_ftp = new Timer();
				timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
				jniInitFTP(mSDpath, "setup.ini");
				jniDownSetupINI(0);
			
				// Set after the calls but still in time, because h_update runs on the main thread
				// only after this method returns.
				is_time_change = true;
			}
			else if(requestCode == 200)
			{
				showDialog(DLG_UPDATE);
				
				SetupXMLManager setupXmlmanager = new SetupXMLManager(this);
				mSDpath = setupXmlmanager.loadSavePath();
				timer_checker_ftp = new Timer();
				timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
				jniInitFTP(mSDpath, "setup.ini");
				jniDownSetupINI(0);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	// Polls the native FTP state and hands any non-zero state to h_update
	public class WorkTask extends TimerTask
	{
		/**
		 * Runs on the Timer thread; in local mode it stops on its first run, otherwise it stops on
		 * the first non-zero state, posts it, then acknowledges it with jniStateOK.
		 */
		public void run()
		{
			Log.i("ftp2", "timer task");
			
			if(!is_wifi_setup)
			{
				timer_checker_ftp.cancel();
				timer_checker_ftp = null;
			}
			else
			{
				int state = jniGetState();
				
				if(state != 0)
				{
					timer_checker_ftp.cancel();
					timer_checker_ftp = null;

					Message msg = h_update.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("UPDATE_STATE", state);
					msg.setData(b);
					h_update.sendMessage(msg);
					
					jniStateOK();
				}	
			}
		}
	};
	
	/**
	 * Runs on the main thread; negative states are failures, each mapped to its own alert (-2
	 * download, -3 upload, -4 time, -5 file read, any other negative a connection failure); 1 is
	 * success of the current step and 2 shows the reboot alert.
	 */
	Handler h_update = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("UPDATE_STATE");
			
			if(state < 0)
			{
				if(state == -2)
				{
					dismissDialog(DLG_DOWN);
					alert(R.string.SETUP_DOWN_FAIL);
				}
				else if(state == -3)
				{
					dismissDialog(DLG_UPDATE);
					alert(R.string.SETUP_UPLOAD_FAIL);
				}
				else if(state == -4)
				{
					dismissDialog(DLG_TIME);
					alert(R.string.TIME_CHAGE_FAIL);
				}
				else if(state == -5)
				{
					// State -5 can come during a download or an upload, so only a showing dialog
					// is dismissed; dismissDialog throws for an id that was never shown.
					if(dlg_downloading.isShowing())
						dismissDialog(DLG_DOWN);
					
					if(dlg_updating.isShowing())
						dismissDialog(DLG_UPDATE);
					
					alert(R.string.FILE_READ_FAIL);
				}
				else
				{
  					if(dlg_downloading.isShowing())
  						dismissDialog(DLG_DOWN);
  					
  					if(dlg_updating.isShowing())
  						dismissDialog(DLG_UPDATE);
  					
  					if(dlg_time_change.isShowing())
  						dismissDialog(DLG_TIME);
  					
					alert(R.string.FTP_CONNECT_FAIL);
				}
			}
			else if(state == 1)
			{
				// State 1 is handled as clock setting first, then as upload completion, and
				// otherwise as the initial download.
				if(is_time_change)
				{
					is_time_change = false;
					
					Calendar cal = Calendar.getInstance();
					cal.setTimeZone(TimeZone.getTimeZone("GMT"));
					// Seconds since the epoch, which do not depend on the zone set;
					// DateTime.offset is added, for example 1000000 plus -3600 gives 996400, and a
					// negative sum is rejected.
					long t = cal.getTimeInMillis() / 1000;
					
					t += DateTime.offset;
					if(t < 0)
					{
						dismissDialog(DLG_TIME);
						alert(R.string.TIME_CHAGE_FAIL);
					}
					else
					{
						Log.i("ftp2", "millis: " + t);
						
  						// Second phase of the time change: native FTP is set up again with empty
  						// names, the time is sent, and a new timer waits for its state.
  						jniInitFTP("", "");
  						jniSetTime(t);
  						timer_checker_ftp = new Timer();
  						timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
					}
				}
				else if(is_change)
				{
					is_change = false;

					// Upload finished; with is_change cleared, a later back press no longer offers
					// to save.
					dismissDialog(DLG_UPDATE);
					
					if(is_reboot)
						alert(R.string.CHANGE_SAVE_REBOOT);
					else
					{
						Log.i("ftp2", "OptionActivity upload success");
						finish();
					}
				}
				else
				{
					// Initial download finished: setup.ini should now sit in mSDpath, and the
					// version is read as in local mode.
					dismissDialog(DLG_DOWN);
					
					optioniniFile = new File(mSDpath+"/"+fileName);
					Log.i("File Path", ""+optioniniFile);
						
					if(optioniniFile.exists() == false)
					{
						alert(R.string.SETUP_DOWN_FAIL);
						return;
					}
					
					SetupFile optionSetup = new SetupFile(mSDpath, fileName);
					
					String verStr = optionSetup.getINI(versionSection, versionKey);
					
					if(verStr != null && verStr.trim().length() >= 3)
					{
						String versionStr = "v" + verStr.trim().substring(0, 1) + "." + verStr.trim().substring(1, 3);
						verinfo.setText(getResources().getString(R.string.FIRM_VER) + " " + versionStr);
					}
				}
			}
			else if(state == 2)
			{
				alert(R.string.CHANGE_SAVE_REBOOT);
			}
		}
	};
	
	protected void onDestroy()
	{	
		// Copied to a local first because WorkTask may set the field to null on its own thread.
		Timer timer = timer_checker_ftp;
		if(timer != null)
			timer.cancel();
		
		if(is_wifi_setup)
		{
			// In remote mode only, the downloaded copy of setup.ini is removed and native FTP is
			// released.
			if(optioniniFile != null && optioniniFile.exists())
				optioniniFile.delete();
			
			jniUninitFTP();
		}
		
		super.onDestroy();
	}
}
