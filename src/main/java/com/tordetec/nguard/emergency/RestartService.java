/*
 * Receives broadcasts for the emergency service. The restart alarm's action is only logged, while
 * the boot-completed action clears the saved on/off flag so the setup screen shows the service as
 * off after a reboot.
 */
package com.tordetec.nguard.emergency;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartService extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ftp2", "restartService called!: "+ intent.getAction());
		
		if(intent.getAction().equals("ACTION.RESTART.EmergencyService")){
			// 재시작 알람 수신 시 별도 처리 없음
		}
		
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			Log.i("ftp2", "ACTION_BOOT_COMPLETED");
			EmergencyXMLManager xml = new EmergencyXMLManager(context);
			xml.saveEmergencyOn(false);
		}
	}
}
