/*
 * Takes a snapshot of whether the active network is a connected mobile network. The constructor
 * runs checkNetwork once, and later changes are seen only if checkNetwork is called again. No
 * active network counts as not mobile.
 */
package com.tordetec.nguard.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 휴대폰의 네트워크 상태(3G 사용 여부)를 확인한다
 */
public class NetworkStatusCheck {
	private Context context;
	private boolean is3GConnected = false;
	
	public NetworkStatusCheck(Context context){
		this.context = context;
		checkNetwork();
	}
	
	public void checkNetwork(){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only TYPE_MOBILE counts. Wi-Fi, or a mobile network that is only connecting, gives
		// false.
		is3GConnected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
	
	public boolean get3GConnected(){
		return is3GConnected;
	}
}
