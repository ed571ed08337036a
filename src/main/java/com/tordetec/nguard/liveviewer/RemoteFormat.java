/*
 * Starts a remote format or password change through native calls, then polls the native state once
 * a second on a background thread. When the state becomes non-zero, it reports it to the caller's
 * Handler in a Bundle under FORMAT_STATE or PASSWORD_STATE. Each start first stops and joins any
 * earlier polling thread, so the old poll has ended before the new one begins.
 */
package com.tordetec.nguard.liveviewer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class RemoteFormat implements Runnable {
	
	public final int CMD_FORMAT = 1;
	public final int CMD_PASSWORD = 2;
	
	 Thread  thread;
	volatile boolean is_run = false;
	
	Handler h_format;
	Handler h_password;
	
	int cmd = 0;
	
	public RemoteFormat() {

	}
	
	/**
	 * Native setup and the format request run on the calling thread; only the polling runs on the
	 * new thread.
	 */
	public void startFormat(Handler h) {
		h_format = h;
		
		stopFTP();
		
		jniInitFTP();
		jniFormat();
		
		is_run = true;
		cmd = CMD_FORMAT;
	
		thread = new Thread(this);
		thread.start();
	}
	
	public void startPassword(Handler h, String cur_pass, String change_pass) {
		h_password = h;
		
		stopFTP();
		
		jniInitFTP();
		jniPassword(cur_pass, change_pass);
		
		is_run = true;
		cmd = CMD_PASSWORD;
	
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void run() {
		
		// A state of 0 means still waiting; the first non-zero state goes to the handler for the
		// current command and ends the thread.
		while(is_run) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			int state = jniGetState();
			
			if(state == 0) {
				continue;
			} else {
				if(cmd == CMD_FORMAT) {
					Message msg = h_format.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("FORMAT_STATE", state);
					msg.setData(bundle);
					h_format.sendMessage(msg);
					break;
				} else if(cmd == CMD_PASSWORD) {
					Message msg = h_password.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("PASSWORD_STATE", state);
					msg.setData(bundle);
					h_password.sendMessage(msg);
					break;
				}
			}
		}
		
		
		
	}
	
	/**
	 * Clearing is_run lets the loop end after its current sleep, so join can wait about a second.
	 */
	public void stopFTP(){
		if (thread != null) {
			is_run = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
	}
	
	public native int jniInitFTP();
	public native int jniUninitFTP();
	
	public native int jniFormat();
	public native int jniPassword(String current_pass, String change_pass);
	
	public native int jniGetState();
}
