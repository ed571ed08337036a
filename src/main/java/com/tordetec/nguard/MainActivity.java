/*
 * Hosts the main screen as six tabs (home, live, playback, screenshot, settings, about), each tab
 * launching its own activity. The RTSP library is loaded before the tabs are built. The live and
 * playback tabs open only while TabMain.connection_info reports a connection; otherwise a toast
 * asks for a Wi-Fi connection and the home tab is shown again. Entering live also copies the
 * connection details into SelectedDeviceInfor's static fields.
 */
package com.tordetec.nguard;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tordetec.nguard.about.About_Activity;
import com.tordetec.nguard.accountsetting.AccountSetting;
import com.tordetec.nguard.liveviewer.ChannelSelect;
import com.tordetec.nguard.liveviewer.DeviceActivity;
import com.tordetec.nguard.liveviewer.SelectedDeviceInfor;
import com.tordetec.nguard.review.ReView;

public class MainActivity  extends TabActivity  {


	 	/**
	 	 * Kept as a field so the tab-change listener can switch back to the home tab.
	 	 */
	 	private TabHost tabHost;
    private RtspLibManager rtspLib;
	    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainactivity);
        
		// Loaded while the activity is created, before any tab's activity starts.
		rtspLib = new RtspLibManager(this);
		rtspLib.loadRtspLib();
        
        Resources  res    =   getResources();

        Drawable Home          =   res.getDrawable(R.drawable.icon);
		Drawable Live          =   res.getDrawable(R.drawable.icon_live_cam);
		Drawable Setup         =   res.getDrawable(R.drawable.icon_account);
		Drawable About         =   res.getDrawable(R.drawable.icon_about);
        Drawable Screenshot    =   res.getDrawable(R.drawable.icon_screenshotview);
		Drawable Playback        =   res.getDrawable(R.drawable.icon_playback);
        tabHost = getTabHost();   
        
        // The tags home, live and playback are matched by onTabChange, so renaming a tag means
        // changing the listener as well.
        tabHost.addTab(tabHost.newTabSpec("home").setIndicator("Home", Home)
                       .setContent(new Intent(this, TabMain.class)));


        tabHost.addTab(tabHost.newTabSpec("live").setIndicator("Live", Live)
                .setContent(new Intent(this, ChannelSelect.class)));
        
        
        tabHost.addTab(tabHost.newTabSpec("playback").setIndicator("Playback", Playback)
				  .setContent(new Intent(this, DeviceActivity.class)));
        
        tabHost.addTab(tabHost.newTabSpec("screenshot").setIndicator("Screen shot", Screenshot)
                       .setContent(new Intent(this, ReView.class)));
               
        tabHost.addTab(tabHost.newTabSpec("settings").setIndicator("Settings", Setup)
                       .setContent(new Intent(this, AccountSetting.class)));
        
        tabHost.addTab(tabHost.newTabSpec("about").setIndicator("about", About)
                .setContent(new Intent(this, About_Activity.class)));
        
        // Indexes 0-5 follow the order the tabs were added above, and each indicator becomes 130
        // by 120 pixels. An index past the last tab returns null, so adding or removing a tab
        // means changing these lines.
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = 120;

		tabHost.getTabWidget().getChildAt(1).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = 120;

		tabHost.getTabWidget().getChildAt(2).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = 120;

		tabHost.getTabWidget().getChildAt(3).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(3).getLayoutParams().height = 120;

		tabHost.getTabWidget().getChildAt(4).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(4).getLayoutParams().height = 120;

		tabHost.getTabWidget().getChildAt(5).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(5).getLayoutParams().height = 120;
		
        tabHost.setCurrentTab(0);
        // The listener is attached after tab 0 is selected, so the first selection skips the
        // connection check.
        tabHost.setOnTabChangedListener(onTabChange);    
        
	}
    /** Listener for tab change even */
    TabHost.OnTabChangeListener onTabChange = new TabHost.OnTabChangeListener()
    {
        // tabId is the tag given to newTabSpec above.
        public void onTabChanged(String tabId)
        {
        	if(tabId.equals("live")) {
        		if(TabMain.connection_info.is_connection == false) {
        			Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.WIFI_PLZ_CONNECT) , Toast.LENGTH_SHORT).show();
        			// Going back to tab 0 runs this listener again with home, which matches
        			// neither branch, so it does not loop.
        			tabHost.setCurrentTab(0);
        		} else {
        			SelectedDeviceInfor.device = TabMain.connection_info.device_name;
        			SelectedDeviceInfor.ip = TabMain.connection_info.device_name;
        			// Live always uses port 5445 and login admin; only the password comes from the
        			// current connection.
        			SelectedDeviceInfor.port = 5445;
        			SelectedDeviceInfor.id = "admin";
        			SelectedDeviceInfor.pass = TabMain.connection_info.pwd;
		        }
        	} else if(tabId.equals("playback")) {
        		// Playback only checks the connection and copies no device details.
        		if(TabMain.connection_info.is_connection == false) {
        			Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.WIFI_PLZ_CONNECT) , Toast.LENGTH_SHORT).show();
        			tabHost.setCurrentTab(0);
        		} 
        	}
        }
    };
	    
	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    }
	    
    
    private class myTab extends LinearLayout {
    	/**
    	 * Builds a vertical layout with the icon, filling the available space, above a centred
    	 * text label.
    	 */
    	public myTab(Context context,Drawable drawable,String text)  {
    		super(context);
    		ImageView iv = new ImageView(context);
    		iv.setImageDrawable(drawable);
    		iv.setLayoutParams(new LayoutParams(
    				LayoutParams.FILL_PARENT,
    				LayoutParams.FILL_PARENT));

    		TextView tv = new TextView(context);
			tv.setText(text);
			tv.setGravity(Gravity.CENTER);

    		setOrientation(VERTICAL);
    		addView(iv);
		addView(tv);
	}
}
}
