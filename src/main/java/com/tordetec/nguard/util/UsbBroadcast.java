/*
 * Shows the card-removed toast when media is ejected and, if the receiving context is an activity,
 * finishes it; any other action is ignored.
 */
package com.tordetec.nguard.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.tordetec.nguard.R;

/**
 * 설정 화면에서 메모리카드가 빠지면 알리고 화면을 닫는다
 */
public class UsbBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())){
			Toast.makeText(context, R.string.SDCARD_UNMOUNT, Toast.LENGTH_SHORT).show();
			// A receiver given a non-activity context only shows the toast.
			if(context instanceof Activity){
				((Activity)context).finish();
			}
		}
	}
}
