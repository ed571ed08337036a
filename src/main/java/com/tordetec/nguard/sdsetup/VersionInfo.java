/*
 * Reads the SYSTEM/VERSION entry from the settings file and shows it as a short firmware version
 * string. Touches inside the window are logged and then passed on unchanged.
 */
package com.tordetec.nguard.sdsetup;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.tordetec.nguard.R;

public class VersionInfo extends Activity {

	private TextView firmVersion;
	
	/**
	 * Created at field initialisation, so OptionActivity.mSDpath and fileName must be set before
	 * this activity starts.
	 */
	private SetupFile setupVersion = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	private String versionSection = "SYSTEM";				// ini 그룹이름
	private String versionKey = "VERSION";					// ini 키이름
	
	@Override
    protected void onCreate(Bundle savedInstance) {
    	
        super.onCreate(savedInstance);
        
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.versioninfo);
        firmVersion = (TextView) findViewById(R.id.firm_ver_txt);
		
        String versionStr = setupVersion.getINI(versionSection, versionKey);
        // At least three characters are needed after trimming, because substring(1, 3) takes the
        // second and third; "123" becomes "v1.23", while "1234" also becomes "v1.23" since later
        // characters are dropped. A shorter or null value leaves the layout's own text.
        if(versionStr != null && versionStr.trim().length() >= 3) {
            versionStr = "v" + versionStr.trim().substring(0, 1) + "." + versionStr.trim().substring(1, 3);
            firmVersion.setText(versionStr);
        }
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	        Rect dialogBounds = new Rect();
	        getWindow().getDecorView().getHitRect(dialogBounds);
	        if (dialogBounds.contains( (int)ev.getX(), (int) ev.getY()) ){
	        	Log.d("Montion Event X", "" + (int) ev.getX());
	        	Log.d("Montion Event Y", "" + (int) ev.getY());
	        }
	        return super.dispatchTouchEvent(ev);	
	}
}
