/*
 * Wraps the app-private "setup_pre" SharedPreferences file for two settings, the save folder and
 * the device IP. Each load falls back to a default when its key is missing: the external storage
 * root plus the app name, or DEVICE_IP_DEF. Each save writes through one shared Editor and commits
 * synchronously, returning whether the write reached storage.
 */
package com.tordetec.nguard.accountsetting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import com.tordetec.nguard.R;

/**
 * 저장 경로와 장치 주소 등 앱 설정 값들을 관리하는 클래스
 */
public class SetupXMLManager {
	
	public static final String SHARED_XML_NAME = "setup_pre";
	
	public static final String KEY_SAVE_PATH = "save_path";
	public static final String KEY_DEVICE_IP = "device_ip";
	public static final String DEVICE_IP_DEF = "192.168.254.1";
	
	public SharedPreferences pref;  
    public Editor prefEdit;
    
    Context context;
    
    public SetupXMLManager(Context context){
    	this.context = context;
        pref = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);  
        // A single Editor is reused by every save method, so the values it puts are committed
        // together on the next commit.
        prefEdit = pref.edit();
    }
    
    public String getDefaultSavePath(){ 
    	return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    public String loadSavePath(){ 
    	// The default is computed on every call and is never written back, so until saveSavePath
    	// runs this follows the current storage root.
    	return pref.getString(KEY_SAVE_PATH, getDefaultSavePath() + "/" + context.getResources().getString(R.string.app_name));
    }
    
    public boolean saveSavePath( String path ){ 
    	prefEdit.putString(KEY_SAVE_PATH, path);
    	// commit blocks until the write finishes and returns false if it failed, which callers can
    	// check.
    	return prefEdit.commit();
    }
    
    public boolean saveDeviceIP( String ip ){ 
    	prefEdit.putString(KEY_DEVICE_IP, ip);
    	return prefEdit.commit();
    }
    public String loadDeviceIP(){ 
    	return pref.getString(KEY_DEVICE_IP, DEVICE_IP_DEF);
    }
}
