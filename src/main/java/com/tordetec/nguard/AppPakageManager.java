/*
 * Reads this app's own package record, requested with its signatures, once at construction, and
 * returns its package name and version code. If the lookup fails, packageInfo stays null and
 * neither getter can be used.
 */
package com.tordetec.nguard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppPakageManager {
	private PackageManager pm = null;
	private PackageInfo packageInfo = null;

	public AppPakageManager(Context cx) {

		pm = cx.getPackageManager();

		try {
			packageInfo = pm.getPackageInfo(
					cx.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public String getPackageName() {
		return packageInfo.packageName;
	}
	
	public int getVersionCode() {
		return packageInfo.versionCode;
	}
}
