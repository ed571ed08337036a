/*
 * Main menu screen. On creation it loads the RTSP native library through RtspLibManager and does
 * not continue until that work returns. It then routes seven buttons to one click handler and
 * creates the save directory stored in the settings. Each button starts another screen; search and
 * live both open DeviceActivity, and the FTP_List extra tells them apart. The back key asks for
 * confirmation before finishing, and destruction clears GCMIntentService.app_is_run.
 */
package com.tordetec.nguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.tordetec.nguard.about.About_Activity;
import com.tordetec.nguard.accountsetting.AccountSetting;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.liveviewer.DeviceActivity;
import com.tordetec.nguard.localfileview.LocalFileListActivity;
import com.tordetec.nguard.review.ReView;
import com.tordetec.nguard.sdfileview.SDFileListActivity;

import java.io.File;

public class MenuList extends Activity implements View.OnClickListener {

	private Button btn_search;
	private Button btn_live;
	private Button btn_sdcard;
	private Button btn_info;
	private Button btn_screenshot;
	private Button btn_setup;
	private Button btn_video;
	public static int display_width;
	/**
	 * Created in onCreate; it keeps the native library manager alive for as long as the menu is.
	 */
	public RtspLibManager rtspLib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.menulist);
		// loadRtspLib waits for its worker thread, so the buttons below are wired only after the
		// library load and decoder setup have finished.
		rtspLib = new RtspLibManager(this);
		rtspLib.loadRtspLib();
		
		
		btn_search = (Button) findViewById(R.id.btn_main_search);
		btn_live = (Button) findViewById(R.id.btn_main_live);
		btn_sdcard = (Button) findViewById(R.id.btn_main_sd);
		btn_info = (Button) findViewById(R.id.btn_main_info);
		btn_screenshot = (Button) findViewById(R.id.btn_main_screenshot);
		btn_setup = (Button) findViewById(R.id.btn_main_setup);
		btn_video = (Button) findViewById(R.id.btn_main_video);

		btn_search.setOnClickListener(this);
		btn_live.setOnClickListener(this);
		btn_sdcard.setOnClickListener(this);
		btn_info.setOnClickListener(this);
		btn_screenshot.setOnClickListener(this);
		btn_setup.setOnClickListener(this);
		btn_video.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		
		// The save path comes from the stored settings; makeDirectory creates it, along with any
		// missing parents, before any screen that writes files is opened.
		SetupXMLManager setupXMLManager = new SetupXMLManager(this);
		makeDirectory(setupXMLManager.loadSavePath());
		
	}

	

	/**
	 * Queries the default display through WindowManager each time it is called; nothing here
	 * caches the result.
	 */
	public int getDisplayWidth() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		return dis.getWidth();
	}

	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {

		case R.id.btn_main_search:
			/** ftp file list */
			i = new Intent(this, DeviceActivity.class);
			// The same activity serves two modes: true asks DeviceActivity for the FTP file list,
			// and false (the live button below) asks for live view.
			i.putExtra("FTP_List", true);
			startActivity(i);
			break;
		case R.id.btn_main_live:
			i = new Intent(this, DeviceActivity.class);
			i.putExtra("FTP_List", false);
			startActivity(i);
			break;
		case R.id.btn_main_setup:
			startActivity(new Intent(this, AccountSetting.class));
			break;
		case R.id.btn_main_info:
			i = new Intent(this, About_Activity.class);
			startActivity(i);
			break;
		case R.id.btn_main_sd:
			i = new Intent(this, SDFileListActivity.class);
			startActivity(i);
			break;
		case R.id.btn_main_video:

			i = new Intent(this, LocalFileListActivity.class);
			startActivity(i);
			break;
		case R.id.btn_main_screenshot:
			startActivity(new Intent(this, ReView.class));
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key opens the exit dialog; OK finishes this activity and Cancel just
		// closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name)
					.setMessage(getResources().getString(R.string.EXIT_MSG))
					.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							finish();
						}
					})
					.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
		// Returns false for every key, including back, so no key is marked as handled, and
		// super.onKeyDown is never called.
		return false;
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before super.onDestroy, so it is already false by the time the
		// activity tears down.
		GCMIntentService.app_is_run = false;
		super.onDestroy();
	}
	 /**
	  * Builds the File, calls mkdirs only when the path does not exist yet, and returns the File
	  * whether or not creation succeeded.
	  */
	 public  File makeDirectory(String dir_path){
	    	File dir = new File(dir_path);
	    	if(!dir.exists()){
	    		dir.mkdirs();
	    	}
	    	
	    	return dir;
	    }
}
