/*
 * A settings menu for a device's setup INI file, working either on a copy on local storage (SD or
 * USB) or on one fetched over FTP through the native methods when is_wifi_setup is set. In remote
 * mode, every FTP step follows the same pattern. It shows a spinner dialog, schedules a one-second
 * Timer running WorkTask, calls jniInitFTP, and then starts the native job. WorkTask polls
 * jniGetState and posts the first nonzero state to h_update, which dismisses the dialog and then
 * shows an alert, finishes, or starts the next step. The public static fields carry the file, its
 * section name, its folder and the change flags, and this class only resets and reads those flags.
 */
package com.tordetec.nguard.albasetup;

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
import android.widget.Button;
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

public class AlbaOptionActivity extends Activity implements  View.OnClickListener {
	private Button titlebackBtn;
	private TextView titleText;
	private RelativeLayout albaDatetime;
	private TextView albaVideoAudio;
	private TextView albaScreen;
	private TextView albaImpulse;
	private RelativeLayout albaDischarge;
	private TextView albaEtc;
	private TextView albaVerInfo;	
	/**
	 * The INI file every option screen depends on. onClick ignores every tap while it is null or
	 * missing.
	 */
	public static File albainifile;
	public File alba2file;
	public File albaminifile;
	public String alba2fileName = "albatrossII.ini";
	public String albaminifileName = "albatrossmini.ini";
	/**
	 * fileName and albaSection are chosen from the "albatross" extra. Because they are static, an
	 * extra matching neither branch leaves the values from an earlier instance.
	 */
	public static String fileName;
	public static String albaSection;    	
	/**
	 * Folder holding the INI. In local mode it is the storage root plus "/Setup", and in remote
	 * mode it is SetupXMLManager.loadSavePath().
	 */
	public static String mSDpath = null;    
	/**
	 * Set only when storage is found. It is compared with StorageInfo.TYPE_USB on exit to decide
	 * whether to warn about ejecting.
	 */
	private int storageType;
	public static boolean is_change = false;
	public static boolean is_reboot = false;
	public static boolean is_wifi_setup = false;
	
	/**
	 * Ids passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	public final int DLG_DOWN = 1;	
	public final int DLG_UPDATE = 2;
	public final int DLG_TIME = 3;	
	
	private ProgressDialog dlg_downloading;
	private ProgressDialog dlg_updating;
	private ProgressDialog dlg_time_change;	
	/**
	 * Non-null while a poll is running. WorkTask nulls it on the timer thread once a result
	 * arrives.
	 */
	private Timer timer_checker_ftp;

	/**
	 * Marks the current download as the first half of a time change, so that a success state then
	 * triggers jniSetTime instead of the normal handling.
	 */
	public boolean is_time_change = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.albaoptionactivity);
		titleText = (TextView)findViewById(R.id.titletextView);
		
		if(is_wifi_setup)
			titleText.setText(R.string.REMOTE_SETUP);
		else
			titleText.setText(R.string.SD_CARD_SETUP);
		
		Intent intent = getIntent();	
		// getString returns a String already, so toString() adds nothing. A missing extra stops
		// onCreate here.
		String albatross = intent.getExtras().getString("albatross").toString();
				
		if(albatross.equals("alba2")) {
			fileName = alba2fileName;
			albaSection = "ALBATROSSII";
		}
		else if(albatross.equals("albamini")) {
			fileName = albaminifileName;
			albaSection = "ALBATROSSMINI";
		}
		// Statics outlive the activity instance, so the path, file and flags from a previous
		// session are cleared before use.
		mSDpath = null;
		albainifile = null;
		is_reboot = false;
		is_change = false;
		// The three dialogs are built up front so that onCreateDialog only configures them and
		// h_update can test isShowing on any of them.
		dlg_downloading = new ProgressDialog(AlbaOptionActivity.this);
		dlg_updating = new ProgressDialog(AlbaOptionActivity.this);
		dlg_time_change = new ProgressDialog(AlbaOptionActivity.this);	
		
		Log.i("BRAND", Build.BRAND);
		Log.i("DEVICE", Build.DEVICE);
		Log.i("ID", Build.ID);
		Log.i("MANUFACTURER", Build.MANUFACTURER);
		Log.i("MODEL", Build.MODEL);
		Log.i("PRODUCT", Build.PRODUCT);
        int osVersion = Build.VERSION.SDK_INT;
        Log.i("Android OS Version", "" + osVersion);  
		
		// The timer is scheduled with zero delay before the native calls. Mode 1 is used only for
		// this first download; every later call passes 0.
		if(is_wifi_setup) {
			showDialog(DLG_DOWN);
			SetupXMLManager setupXmlmanager = new SetupXMLManager(AlbaOptionActivity.this);
			mSDpath = setupXmlmanager.loadSavePath();        	    		
			timer_checker_ftp = new Timer();
			timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
			jniInitFTP(mSDpath, "setup.ini");
			jniDownSetupINI(1);		
		}		
		else {
			// If no storage is found, mSDpath stays null, and the path below becomes
			// "null/albatrossII.ini", which does not exist and so raises the insert-card alert.
			SDCardReader sd_reader = new SDCardReader(AlbaOptionActivity.this);
			StorageInfo s = sd_reader.findStorage();
			String SDpath = null;
			if(s == null)
				SDpath = null;
			else {
				SDpath = s.getPath();
				storageType = s.getType();
			}
			if(SDpath != null)
				mSDpath = SDpath + "/Setup";
			}
		
        titlebackBtn = (Button)findViewById(R.id.titlebackbutton);
        titlebackBtn.setOnClickListener(this);
        
        albaDatetime = (RelativeLayout)findViewById(R.id.albaDateTime_setup);
        albaDatetime.setOnClickListener(this);
        
        albaVideoAudio = (TextView)findViewById(R.id.albaVideoAudio_setup);
        albaVideoAudio.setOnClickListener(this);
        
        albaScreen = (TextView)findViewById(R.id.albaScreen_setup);
        albaScreen.setOnClickListener(this);
        
        albaImpulse = (TextView)findViewById(R.id.albaImpulse_setup);
        albaImpulse.setOnClickListener(this);
        
        albaDischarge = (RelativeLayout)findViewById(R.id.albaDischarge_setup);
        albaDischarge.setOnClickListener(this);
        
        albaEtc = (TextView)findViewById(R.id.albaEtc_setup);
        albaEtc.setOnClickListener(this);
       
        albaVerInfo = (TextView)findViewById(R.id.albaVersion_info);
	    albaVerInfo.setOnClickListener(this);
        
        // Only local mode can check the file now. In remote mode the check waits for the
        // download's success state in h_update.
        if(!is_wifi_setup) {
	        albainifile = new File(mSDpath + "/" + fileName);
	        Log.i("ji", "File Path\n" + albainifile);        
	        
	        if(!albainifile.exists()){
	        	alert(R.string.INSERT_SDCARD);
	        	return;
	        }
        }
	}

    /**
     * Shows a modal, non-cancelable alert whose only button finishes the activity, so every
     * failure shown through it closes this screen.
     */
    public void alert(int id){
		AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(id)
		.setCancelable(false)
		.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				finish();
			}
		});
		exceptionDialog.show();
	}


	@Override
	public void onClick(View v) {
		// With no usable INI file, every button, the title back button included, is ignored.
		if(albainifile == null || !albainifile.exists())
			return;
		
		switch(v.getId())
        {
        case R.id.titlebackbutton:
        	// While a poll is running, back skips the save prompt and performs the default back
        	// action.
        	if(timer_checker_ftp != null)
        		super.onBackPressed();        		
			else if(is_wifi_setup && is_change) {
				AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(R.string.QUESTION_SAVE)
				.setCancelable(false)
				.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						showDialog(DLG_UPDATE);
						SetupXMLManager setupXmlmanager = new SetupXMLManager(AlbaOptionActivity.this);
						mSDpath = setupXmlmanager.loadSavePath();        	    		
						timer_checker_ftp = new Timer();
						timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
						jniInitFTP(mSDpath, "setup.ini");
						jniDownSetupINI(0);
					}
				}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				exceptionDialog.show();					
			}
			else if(storageType == StorageInfo.TYPE_USB) {
				AlertDialog.Builder warningDialog = new AlertDialog.Builder(this)
			   	.setIcon(android.R.drawable.ic_dialog_alert)
			   	.setTitle(R.string.app_name)
			   	.setMessage(R.string.WARNING_USB_EJECT)
			   	.setCancelable(false)
			   	.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener(){
			   		@Override
				   	public void onClick(DialogInterface dialog, int which) {
				   		finish();
				   	}            	
			   	});
			   	warningDialog.show();				   	
			}
			else 
				finish();
			break;
			
        // Request code 100 makes onActivityResult start the time change sequence.
        case R.id.albaDateTime_setup:
        	Intent intent = new Intent(AlbaOptionActivity.this, AlbaDateTimeSetup.class);
        	startActivityForResult(intent, 100);
        	break;
        	
        case R.id.albaVideoAudio_setup:
        	Intent intent2 = new Intent(AlbaOptionActivity.this, AlbaVideoAudioSetup.class);
        	startActivity(intent2);
        	break;
        	
        case R.id.albaScreen_setup:
        	Intent intent3 = new Intent(AlbaOptionActivity.this, AlbaScreenSetup.class);
        	startActivity(intent3);
        	break;
        	
        case R.id.albaImpulse_setup:
        	Intent intent4 = new Intent(AlbaOptionActivity.this, AlbaImpulseSetup.class);
        	startActivity(intent4);
        	break;
        	
        // Request code 200 makes onActivityResult start the same save sequence as the back prompt.
        case R.id.albaDischarge_setup:
        	Intent intent5 = new Intent(AlbaOptionActivity.this, AlbaDischargeSetup.class);
        	startActivityForResult(intent5, 200);
        	break;
        	
        case R.id.albaEtc_setup:
        	Intent intent6 = new Intent(AlbaOptionActivity.this, AlbaEtcSetup.class);
        	startActivity(intent6);
        	break;
        	
        case R.id.albaVersion_info:
            Intent intent7 = new Intent(AlbaOptionActivity.this, AlbaVersionInfo.class);
            startActivity(intent7);
            break;            
            
        default:
        	break;
        }
		
	}
	
	@Override
	public void onBackPressed() {			
		// Same exit logic as the title back button, but without the INI file guard, so the
		// hardware back works even when the file is missing.
		if(timer_checker_ftp != null)
			super.onBackPressed(); 				
		else if(is_wifi_setup && is_change) {
			AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(R.string.QUESTION_SAVE)
			.setCancelable(false)
			.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					showDialog(DLG_UPDATE);
					SetupXMLManager setupXmlmanager = new SetupXMLManager(AlbaOptionActivity.this);
					mSDpath = setupXmlmanager.loadSavePath();        	    		
					timer_checker_ftp = new Timer();
					timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
					jniInitFTP(mSDpath, "setup.ini");
					jniDownSetupINI(0);
				}
			}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			exceptionDialog.show();					
		}
		else if(storageType == StorageInfo.TYPE_USB) {
			AlertDialog.Builder warningDialog = new AlertDialog.Builder(this)
		   	.setIcon(android.R.drawable.ic_dialog_alert)
		   	.setTitle(R.string.app_name)
		   	.setMessage(R.string.WARNING_USB_EJECT)
		   	.setCancelable(false)
		   	.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener(){
		   		@Override
			   	public void onClick(DialogInterface dialog, int which) {
			   		finish();
			   	}            	
		   	});
		   	warningDialog.show();				   	
		}
		else 
			finish();
	}
	
	@Override
	protected void onPause() {
		Log.i("ftp2", "onPause is_change: " + is_change);
		super.onPause();
	}


    // Polls the native FTP state once per second and forwards any result to h_update
    public class WorkTask extends TimerTask {
		@Override
		public void run() {
			Log.i("ftp2", "timer task");
			// In local mode there is nothing to poll, so the timer stops on its first run.
			if(!is_wifi_setup) {
				timer_checker_ftp.cancel();
    			timer_checker_ftp = null;
			}
			else {
				int state = jniGetState();
				// State 0 means the native job is still running. Any other value is taken once:
				// the timer stops, the value is posted to the main thread, and jniStateOK
				// acknowledges it.
				if(state != 0) {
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
    }

	/**
	 * Created with the no-argument Handler constructor while the activity is built, so it runs on
	 * the main thread, where dialogs and alerts may be touched.
	 */
	Handler h_update = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("UPDATE_STATE");
			// Negative states are failures. -2 is download, -3 upload, -4 time change and -5 file
			// read, and any other negative value is reported as an FTP connect failure. For -5 and
			// the rest, only the dialogs actually showing are dismissed, since the failing step is
			// not known.
			if(state < 0) {
				if(state == -2) {
					dismissDialog(DLG_DOWN);
					alert(R.string.SETUP_DOWN_FAIL);
				}
				else if(state == -3) {
					dismissDialog(DLG_UPDATE);
					alert(R.string.SETUP_UPLOAD_FAIL);
        		}
				else if(state == -4) {
					dismissDialog(DLG_TIME);
					alert(R.string.TIME_CHAGE_FAIL);
				}
				else if(state == -5) {
					if(dlg_downloading.isShowing())
						dismissDialog(DLG_DOWN);    	  
					if(dlg_updating.isShowing())
						dismissDialog(DLG_UPDATE);    	               
					alert(R.string.FILE_READ_FAIL);    			
				}
    			else {
    				if(dlg_downloading.isShowing())
    					dismissDialog(DLG_DOWN);    	  
    				if(dlg_updating.isShowing())
    					dismissDialog(DLG_UPDATE);
    				if(dlg_time_change.isShowing())
    					dismissDialog(DLG_TIME);
    				alert(R.string.FTP_CONNECT_FAIL);
    			}
			}
			else if(state == 1) {
				if(is_time_change) {
					is_time_change = false;
					// getTimeInMillis is epoch-based, so the time zone does not change t. For
					// example, t = 1000 and AlbaDateTimeSetup.offset = -1500 give -500, which is
					// rejected as a failure.
					Calendar cal = Calendar.getInstance();
					cal.setTimeZone(TimeZone.getTimeZone("GMT"));
					long t = cal.getTimeInMillis() / 1000;
					t = t + AlbaDateTimeSetup.offset;
					if(t < 0) {
						dismissDialog(DLG_TIME);
	    				alert(R.string.TIME_CHAGE_FAIL);						
					}
					else {
						Log.i("ftp2", "millis: " + t);
						// The FTP layer is reinitialised with empty strings before jniSetTime. The
						// new timer brings that result back here with is_time_change already
						// cleared.
						jniInitFTP("", "");
						jniSetTime(t);
						timer_checker_ftp = new Timer();
						timer_checker_ftp.schedule(new WorkTask(), 0, 1000);						
					}
				}
				else if(is_change) {
					is_change = false;
					dismissDialog(DLG_UPDATE);
					if(is_reboot)
						alert(R.string.CHANGE_SAVE_REBOOT);
					else {
						Log.i("ftp2", "OptionActivity upload success");
						finish();
					}
				}
				else {
					dismissDialog(DLG_DOWN);
					albainifile = new File(mSDpath + "/" + fileName);
			        Log.i("File Path", "" + albainifile);
			  
			        if(!albainifile.exists())
			        	alert(R.string.SETUP_DOWN_FAIL);
    			}
    		}
			else if(state == 2)
				alert(R.string.CHANGE_SAVE_REBOOT);
        }
    };
    
    @Override
    protected Dialog onCreateDialog(int id){
		Dialog dlg = null;
		switch(id){
		case DLG_DOWN:
			dlg_downloading.setIcon(android.R.drawable.ic_dialog_info);
			dlg_downloading.setTitle(R.string.app_name);
			dlg_downloading.setMessage(getResources().getString(R.string.SETUP_DOWNLOADING));
			dlg_downloading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_downloading.setCancelable(false);
			dlg = dlg_downloading;
			break;
		case DLG_UPDATE:
			dlg_updating.setIcon(android.R.drawable.ic_dialog_info);
			dlg_updating.setTitle(R.string.app_name);
			dlg_updating.setMessage(getResources().getString(R.string.UPDATING));
			dlg_updating.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_updating.setCancelable(false);
			dlg = dlg_updating;
			break;
		case DLG_TIME:
			dlg_time_change.setIcon(android.R.drawable.ic_dialog_info);
			dlg_time_change.setTitle(R.string.app_name);
			dlg_time_change.setMessage(getResources().getString(R.string.TIME_CHAGE_ING));
			dlg_time_change.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_time_change.setCancelable(false);
			dlg = dlg_time_change;
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}
    
    @Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
    	// Only RESULT_OK from a child screen starts an FTP sequence. Any other result just falls
    	// through to the superclass.
    	if(resultCode == RESULT_OK) {    		
    		if(requestCode == 100) {
    			// A time change first downloads the setup under DLG_TIME. is_time_change makes
    			// h_update follow a success with jniSetTime.
    			showDialog(DLG_TIME);
    			SetupXMLManager setupXmlmanager = new SetupXMLManager(AlbaOptionActivity.this);
    			mSDpath = setupXmlmanager.loadSavePath();
    			timer_checker_ftp = new Timer();
    			timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
    			jniInitFTP(mSDpath, "setup.ini");
    			jniDownSetupINI(0);
    			is_time_change = true;
    		}
    		else if(requestCode == 200) {    			
    			showDialog(DLG_UPDATE);
    			SetupXMLManager setupXmlmanager = new SetupXMLManager(AlbaOptionActivity.this);
    			mSDpath = setupXmlmanager.loadSavePath();        	    		
    			timer_checker_ftp = new Timer();
    			timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
    			jniInitFTP(mSDpath, "setup.ini");
    			jniDownSetupINI(0);
    		}
    	}    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	protected void onDestroy() {
    	// The field is copied first because WorkTask can set it to null from the timer thread
    	// between the check and cancel().
    	Timer timer = timer_checker_ftp;
    	if(timer != null)
			timer.cancel();
    	// Remote mode deletes the downloaded INI copy and releases the native FTP state. Local
    	// files are left in place.
    	if(is_wifi_setup) {
    		if(albainifile != null && albainifile.exists())
    			albainifile.delete();
    		jniUninitFTP();
    	}
		super.onDestroy();
	}

    /**
     * The int results of these native calls are not read here. Progress and outcome come only
     * through jniGetState polled by WorkTask.
     */
    public native int jniInitFTP(String save_path, String ini_name);
	public native int jniUninitFTP();
    public native int jniGetState();
    public native int jniStateOK();
    public native int jniDownSetupINI(int mode);
    public native int jniSetTime(long millis);
}
