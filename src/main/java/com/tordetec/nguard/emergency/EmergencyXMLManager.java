/*
 * Wraps one private SharedPreferences file holding the emergency settings: selected device, car
 * number, user name, sensor level, five text numbers, the call number, and the on and pause flags.
 * Each save method puts one value through a shared Editor and commits it synchronously, returning
 * commit's success flag. Each load returns the stored value or a default: empty for strings, which
 * callers treat as unset, false for the flags and 3 for the sensor level. Instances opened on the
 * same file name read the same data, so the activities, service and thread each create their own.
 */
package com.tordetec.nguard.emergency;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 긴급응답 서비스와 관련된 옵션 및 저장 값들을 관리하는 클래스
 */
public class EmergencyXMLManager {
	
	/**
	 * The file name passed to getSharedPreferences. Changing it, or any key below, leaves values
	 * already saved under the old name unread.
	 */
	public static final String SHARED_XML_NAME = "emergency_pre";
	
	public static final String KEY_DEVICE = "device_name";
	public static final String KEY_CAR_NUMBER = "car_number";
	public static final String KEY_USER_NAME = "user_name";
	
    public static final String KEY_SHOCK_INFO = "shock_info";
    
    public static final String KEY_TEXT_PHONE1 = "TEXT_PHONE1";
    public static final String KEY_TEXT_PHONE2 = "TEXT_PHONE2";
    public static final String KEY_TEXT_PHONE3 = "TEXT_PHONE3";
    public static final String KEY_TEXT_PHONE4 = "TEXT_PHONE4";
    public static final String KEY_TEXT_PHONE5 = "TEXT_PHONE5";
    
    public static final String KEY_CALL_PHONE = "CALL_PHONE";
    
	public static final String KEY_EMERGENCY_ONOFF = "EMERGENCY_ONOFF";
	public static final String KEY_EMERGENCY_PAUSE = "EMERGENCY_PAUSE";
	
	public SharedPreferences pref;  
    /**
     * One Editor is reused for every save. Each put is followed by a commit, so no change is left
     * pending between calls.
     */
    public Editor prefEdit;
    
    Context context;
    
    public EmergencyXMLManager(Context context){
    	this.context = context;
        // MODE_PRIVATE limits the file to this app.
        pref = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);  
        prefEdit = pref.edit();
    }
    
    public boolean saveDevice( String deivce ){ 
    	prefEdit.putString(KEY_DEVICE, deivce);
    	// commit writes to storage before returning and reports whether the write succeeded.
    	return prefEdit.commit();
    }
    public String loadDevice(){ 
    	return pref.getString(KEY_DEVICE, "");
    }
    
    public boolean saveCarNumber( String number ){ 
    	prefEdit.putString(KEY_CAR_NUMBER, number);
    	return prefEdit.commit();
    }
    public String loadCarNumber(){ 
    	return pref.getString(KEY_CAR_NUMBER, "");
    }
	
    public boolean saveUserName( String name ){ 
    	prefEdit.putString(KEY_USER_NAME, name);
    	return prefEdit.commit();
    }
    public String loadUserName(){ 
    	return pref.getString(KEY_USER_NAME, "");
    }

    public boolean saveShockInfo( int val ){ 
    	prefEdit.putInt(KEY_SHOCK_INFO, val);
    	return prefEdit.commit();
    }
    public int loadShockInfo(){ 
    	// Defaults to 3 when unset. ServiceThread turns the level into a threshold of 200 + 50 ×
    	// level, so the default gives 350.
    	return pref.getInt(KEY_SHOCK_INFO, 3);
    }
    
    public boolean saveTextNumber1( String number ){ 
    	prefEdit.putString(KEY_TEXT_PHONE1, number);
    	return prefEdit.commit();
    }
    public String loadTextNumber1(){ 
    	// EmergencyService reads this number as the SMS recipient; an empty value means no text is
    	// sent.
    	return pref.getString(KEY_TEXT_PHONE1, "");
    }
    
    public boolean saveTextNumber2( String number ){ 
    	prefEdit.putString(KEY_TEXT_PHONE2, number);
    	return prefEdit.commit();
    }
    public String loadTextNumber2(){ 
    	return pref.getString(KEY_TEXT_PHONE2, "");
    }
    
    public boolean saveTextNumber3( String number ){ 
    	prefEdit.putString(KEY_TEXT_PHONE3, number);
    	return prefEdit.commit();
    }
    public String loadTextNumber3(){ 
    	return pref.getString(KEY_TEXT_PHONE3, "");
    }
    
    public boolean saveTextNumber4( String number ){ 
    	prefEdit.putString(KEY_TEXT_PHONE4, number);
    	return prefEdit.commit();
    }
    public String loadTextNumber4(){ 
    	return pref.getString(KEY_TEXT_PHONE4, "");
    }
    
    public boolean saveTextNumber5( String number ){ 
    	prefEdit.putString(KEY_TEXT_PHONE5, number);
    	return prefEdit.commit();
    }
    public String loadTextNumber5(){ 
    	return pref.getString(KEY_TEXT_PHONE5, "");
    }
    
    public boolean saveCallNumber( String number ){ 
    	prefEdit.putString(KEY_CALL_PHONE, number);
    	return prefEdit.commit();
    }
    public String loadCallNumber(){ 
    	// An empty value means no call is placed.
    	return pref.getString(KEY_CALL_PHONE, "");
    }
    
    public boolean saveEmergencyOn( boolean onoff ){ 
    	prefEdit.putBoolean(KEY_EMERGENCY_ONOFF, onoff);
    	return prefEdit.commit();
    }
    public boolean loadEmergencyOn( ){ 
    	// Defaults to false, so a fresh install starts with the service off. ServiceThread and
    	// RestartService also write false here.
    	return pref.getBoolean(KEY_EMERGENCY_ONOFF, false);
    	
    }
    
    public boolean saveEmergencyPause( boolean pause ){ 
    	prefEdit.putBoolean(KEY_EMERGENCY_PAUSE, pause);
    	return prefEdit.commit();
    	
    }
    public boolean loadEmergencyPause( ){ 
    	return pref.getBoolean(KEY_EMERGENCY_PAUSE, false);
    }
}
