/*
 * Reads and writes the boolean 3G checker option under "3GChecker", using the preference reader
 * and editor inherited from SetupXMLManager.
 */
package com.tordetec.nguard.liveviewer;

import android.content.Context;

import com.tordetec.nguard.accountsetting.SetupXMLManager;

public class ChannelSelectXMLMgr extends SetupXMLManager{	
	
	public static final String XML_KEY_CHECKER_3G_ID= "3GChecker";
	public static final boolean XML_VALUE_3GCHECK_DEF= false;
	
	public ChannelSelectXMLMgr(Context context){
		super(context);
	}
	
	public boolean saveXML_3GChekerOption(boolean OnOff)
	{
		boolean result = false;
		// Returns false without writing if no editor exists; otherwise returns commit's result,
		// which is false when the write fails.
		if(prefEdit == null)
			return false;
		
		prefEdit.putBoolean(XML_KEY_CHECKER_3G_ID, OnOff);
		result = prefEdit.commit();
		
		return result;
	}
	
	public boolean loadXML_3GChekerOption()
	{
		// Falls back to false both when there are no preferences and when the key is absent.
		boolean rval = XML_VALUE_3GCHECK_DEF;
		
		if(pref != null)
			rval = pref.getBoolean(XML_KEY_CHECKER_3G_ID, XML_VALUE_3GCHECK_DEF);
		
		return rval;
	}
}
