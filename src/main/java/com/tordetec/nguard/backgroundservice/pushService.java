/*
 * Runs a worker thread that logs a push line every ten seconds until the service is destroyed.
 * onStartCommand clears the quit flag and starts a new worker only if none is alive. onDestroy
 * sets the volatile flag that the worker polls. START_STICKY asks the system to restart the
 * service if it is killed.
 */
package com.tordetec.nguard.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class pushService extends Service {

	volatile boolean mQuit;
	NewsThread igsv;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i("push", "======StopPushService()");

		mQuit = true;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mQuit = false;
		if (igsv == null || !igsv.isAlive()) {
			igsv = new NewsThread(this);
			igsv.start();
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class NewsThread extends Thread {
		pushService newsServiceClass;

		public NewsThread(pushService c) {
			newsServiceClass = c;
		}

		public void run() {
			while (mQuit != true) {

				Log.i("push", "===================PUSH MESSAGE====================");

				try {
					// An interrupt only logs a stack trace; the loop keeps running until mQuit is
					// set.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}

}
