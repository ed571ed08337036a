/*
 * Shows a fixed support web address and phone number on a screen without a title bar, and logs the
 * coordinates of touches that fall inside the window's decor view before handling them as usual.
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

public class SupportCenter extends Activity {
	
	private TextView homePage;
	private TextView telNumber;
	
	@Override
    protected void onCreate(Bundle savedInstance) {
    	
        super.onCreate(savedInstance);
        
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView(R.layout.supportcenter);
        
        homePage = (TextView) findViewById(R.id.home_txt);
        telNumber = (TextView) findViewById(R.id.tel_txt);
        
        String homeStr = "http://www.support.example";
        String telStr = "0000-0000";
        
        homePage.setText(homeStr);
        // With a plain float, setTextSize uses scaled pixels, so 15 follows the user's font size
        // setting.
        homePage.setTextSize(15);
        
        telNumber.setText(telStr);
        telNumber.setTextSize(15);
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
