/*
 * Wraps a private SharedPreferences file that holds the push on/off switch and a device ID string.
 * One editor is made in the constructor and reused by both setters. Each setter commits at once
 * and returns whether the write succeeded. The getters default to false and an empty string.
 */
package com.tordetec.nguard.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

public class PushXMLManager {
	
	public static final String XML_FILE_NAME = "GCMSetting";
	public static final String KEY_PUSH_ENABLE = "PUSH_ENABLE";
	public static final String KEY_DEVICE_ID = "DEVICE_ID";
	
	private SharedPreferences sPref = null;
	private SharedPreferences.Editor sPrefEdit = null;
	
	public PushXMLManager(Context context)
	{
		sPref = context.getSharedPreferences(XML_FILE_NAME, Context.MODE_PRIVATE);
		sPrefEdit = sPref.edit();
	}
	
	public boolean getPushEnable()
	{
		return sPref.getBoolean(KEY_PUSH_ENABLE, false);
	}
	
	public boolean setPushEnable(boolean onoff)
	{
		sPrefEdit.putBoolean(KEY_PUSH_ENABLE, onoff);
		return sPrefEdit.commit();
	}
	
	public String getPushDeviceID()
	{
		return sPref.getString(KEY_DEVICE_ID, "");
	}
	
	public boolean setPushDeviceID(String deviceId)
	{
		sPrefEdit.putString(KEY_DEVICE_ID, deviceId);
		return sPrefEdit.commit();
	}
	
}
