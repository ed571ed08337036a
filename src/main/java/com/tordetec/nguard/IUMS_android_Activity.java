package com.tordetec.nguard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

// Display Splash Screen
public class IUMS_android_Activity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.main);

		// Message handler to start the menu activity and destroy the splash
		// screen
		mHandler.sendEmptyMessageDelayed(0, 1500); // 1.5초 후 메인 지연
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent i = new Intent(IUMS_android_Activity.this, MenuList.class);
			startActivity(i);
			IUMS_android_Activity.this.finish();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Remove any pending page change messages from Handler
		mHandler.removeMessages(0);
	}
}
