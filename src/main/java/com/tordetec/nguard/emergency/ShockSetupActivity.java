/*
 * Lets the user pick a shock level on a five-step seek bar and saves it through
 * EmergencyXMLManager. onCreate reads the stored level and moves the bar down by one to show it.
 * The OK handler moves the bar position back up by one, saves it and closes the screen.
 */
package com.tordetec.nguard.emergency;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import com.tordetec.nguard.R;

public class ShockSetupActivity extends Activity{
	private EmergencyXMLManager xmlManager;
	private Button btn_ok;
	private SeekBar sk_shock;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shocksetupactivity);
		
		xmlManager = new EmergencyXMLManager(this);
		int val;
		val = xmlManager.loadShockInfo();
		xmlManager = new EmergencyXMLManager(this);
		
		btn_ok = (Button) findViewById(R.id.btn_shock);		
		btn_ok.setOnClickListener(onClickOK);
		
		sk_shock = (SeekBar) findViewById(R.id.sk_shock);
		// A max of 4 gives positions 0 to 4, which are stored levels 1 to 5; a stored 3 puts the
		// bar at position 2.
		sk_shock.setMax(4);
		sk_shock.setOnSeekBarChangeListener(onSeekChange);	
		// setMax runs first so the SeekBar clamps this value to 0..4; a stored 0 gives -1, which
		// shows as position 0.
		sk_shock.setProgress(val-1);
	}
	
	/**
	 * All callbacks are empty, so dragging saves nothing; the position is read only when OK is
	 * pressed.
	 */
	SeekBar.OnSeekBarChangeListener onSeekChange = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar sk1, int pos, boolean flag) 
		{
		}
		@Override
		public void onStartTrackingTouch(SeekBar sk1) {}
		@Override
		public void onStopTrackingTouch(SeekBar sk1) {}
	};

	
	View.OnClickListener onClickOK = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{			
			int pos;
			// seek bar is 0-based, stored shock level is 1-based
		    pos = sk_shock.getProgress() + 1;
		    
			xmlManager.saveShockInfo(pos);
			finish();
		}
	};

}
