/*
 * Downloads over HTTP on one background worker, either a text update-info file or a firmware file,
 * and reports to Android Handlers through Bundle messages. ServerCtrl sets the inner ThxDown's
 * fields and job type, then ThxDown.start joins any running worker and launches a new thread that
 * runs the matching branch of run. These fields are shared between the caller's thread and the
 * worker, so they must be set before start, and stop clears the firmware ones.
 */
package com.tordetec.nguard.firmwareupgrade;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ServerCtrl {
	
	public static final String UPDATE_TXT_QUATTRO = "http://firmware.example/update/firmware/visioneye_quattro_eng/update.txt";


	ThxDown thx_down = new ThxDown();
	Context context;
	public ServerCtrl() {}

	/**
	 * stop runs first because it clears server_path, down_path, size and the firmware handler.
	 * Fields set after it keep their values, and the stop inside start then finds no thread and
	 * clears nothing.
	 */
	public void downFirmware(Handler h_down, String s_path, long size, String down_path) {
		thx_down.stop();
		thx_down.server_path = s_path;
		thx_down.down_path = down_path;
		thx_down.size = size;
		thx_down.h_down_firmware = h_down;
		thx_down.DOWN_TYPE = thx_down.DOWN_FIRMWARE;
		thx_down.start();
	}

	/**
	 * This blocks until the worker returns, because stop joins it. The firmware loop checks
	 * is_running only between reads, and each read can wait up to its 3-second timeout.
	 */
	public void stopDownFirmware() {
		thx_down.stop();
		thx_down.DOWN_TYPE = thx_down.DOWN_TYPE_NULL;
	}

	/**
	 * No stop call is needed here, because the stop inside start leaves DOWN_TYPE, h_down_update
	 * and str_url untouched.
	 */
	public void DownUpdateInfo(Handler h_down, String str_url) {
		thx_down.DOWN_TYPE = thx_down.DOWN_UPDATE_INFO;
		thx_down.h_down_update = h_down;
		thx_down.str_url = str_url;
		thx_down.start();
	}

	class ThxDown implements Runnable{

		Handler h_down_firmware, h_down_update;

		final int DOWN_UPDATE_INFO = 1;
		final int DOWN_FIRMWARE = 2;

		int DOWN_TYPE = DOWN_TYPE_NULL;
		final static int DOWN_TYPE_NULL = 0;

		Thread thread = null;
		/**
		 * This is volatile so the worker sees the false that stop writes on the caller's thread.
		 */
		volatile boolean is_running = false;

		String server_path;
		String down_path;



		long size;

		int recycle = 60;

		// 0~99	progress percent
		// 100	success
		// -1	fail
		public void sendState(int per)
		{
			Message msg = h_down_firmware.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("DOWN_PER", per);
			msg.setData(b);
			h_down_firmware.sendMessage(msg);
		}


		// 1	success
		// -1	fail
		// -2	stopped
		public void sendState(String update_info, int state)
		{
			Message msg = h_down_update.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("DOWN_STATE", state);
			b.putString("DOWN_INFO", update_info);
			msg.setData(b);
			h_down_update.sendMessage(msg);
		}


		String str_url = "";
		public void run() {
			BufferedReader br = null;
			if(DOWN_TYPE == DOWN_UPDATE_INFO)
			{
				try {
					// The first request waits 3 seconds; an interrupt here only prints the trace.
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// Each failed attempt costs one of 40. A null connection or a non-200 reply
				// retries at once, while an exception pauses 1 second first.
				recycle = 40;
				String update_info = "";
				Log.i("ftp2", "getUpdateInfo ");
				while (is_running && recycle > 0)
				{

					HttpURLConnection conn = null;
					try
					{
						StringBuilder strSB = new StringBuilder();
						URL u = new URL(str_url);
						conn = (HttpURLConnection) u.openConnection();
						if(conn == null)
						{
							Log.i("ftp2", "getUpdateInfo recycle: "+recycle);
							--recycle;
							continue;
						}
						
						conn.setConnectTimeout(3000);
						conn.setReadTimeout(3000);
						conn.setUseCaches(false);
						int rspCode = conn.getResponseCode();
						if(rspCode != HttpURLConnection.HTTP_OK)
						{
							Log.i("ftp2", "getUpdateInfo != HTTP_OK  recycle: "+recycle);
							--recycle;
							conn.disconnect();
							continue;
						}
						Log.i("ftp2", "getUpdateInfo HTTP_OK");
						
						br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String strLine = br.readLine();
						// An empty body does not break here, but br is set, so the finally still
						// closes it and reports success with an empty update_info.
						if(strLine != null)
						{
							strSB.append(strLine+'\n');
							while ((strLine = br.readLine()) != null)
							{
								strSB.append(strLine+'\n');
							}
							conn.disconnect();
							update_info = strSB.toString();
							break;
						}
					}
					catch(Exception e)
					{
						if(conn != null)
							conn.disconnect();
						// Clearing br stops the finally block from treating this failed attempt as
						// a result.
						br = null;
						if(recycle <= 0)
						{

							Log.i("ftp2", "getUpdateInfo exception 111 recycle: "+recycle);
							break;
						}
						--recycle;
						Log.i("ftp2", "getUpdateInfo exception recycle: "+recycle);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
						}
					}
					finally
					{
						// once a reader was read to its end, the attempt is over
						if (br != null)
						{
							try {
								br.close();
								sendState(update_info, 1);
							} catch (IOException e) {
								sendState(null, -1);
							}
							break;
						}
					}
				}

				// The handler gets -1 once the attempts run out and -2 if stop cleared is_running;
				// both can be sent.
				if(recycle <= 0)
					sendState(null, -1);
				if(!is_running)
					sendState(null, -2);
				return;
			}
			else if(DOWN_TYPE == DOWN_FIRMWARE)
			{
				URL url;
				OutputStream outStream = null;
				URLConnection uCon = null;
				InputStream is = null;
				FileOutputStream fileout = null;
				int byteWritten=0;

				try
				{
					url = new URL( server_path );

					fileout = new FileOutputStream(down_path);
					outStream = new BufferedOutputStream(fileout);
					uCon = url.openConnection();
					uCon.setConnectTimeout(3000);
					uCon.setReadTimeout(3000);
					is = uCon.getInputStream();
					byte[] buff = new byte[1024];
					int byteRead= -1;
					while(is_running && size >= byteWritten)
					{
						byteRead= is.read(buff);
						Log.i("ftp2", "read file: "+byteRead);
						if(byteRead < 0)
							break;
						outStream.write(buff, 0, byteRead);
						byteWritten+=byteRead;
						// The 100L makes the product a long. For example, a size of 2048 after
						// 1024 bytes gives 50. Values are held at 99, so 100 is sent only after
						// the loop. A size of 0 throws ArithmeticException on the first data, and
						// the catch reports it as -1.
						long per = byteWritten*100L/size;
						if(per >= 100)
							per = 99;
						sendState((int)per);
					}
					// Fewer bytes than size, whether from EOF or from stop, is reported as -1 and
					// the partial file is deleted.
					if(size > byteWritten)
					{
						sendState(-1);
						new File(down_path).delete();
					}
					else
					{
						sendState(100);
					}
					thread = null;
				}
				catch (Exception e)
				{
					sendState(-1);
					Log.i("ftp2", "down file: "+e.getMessage());
					new File(down_path).delete();
				}
				finally
				{
					try {
						if(outStream != null)
							outStream.close();
						if(fileout != null)
							fileout.close();
						if(is != null)
							is.close();
					} catch (IOException e) {
						sendState(-1);
					}
				}
			}
		}

		public void start()
		{
			stop();
			is_running = true;
			thread = new Thread(this);
			thread.start();
		}
		public void stop()
		{
			// The field is copied to a local because the firmware worker sets thread to null
			// itself.
			Thread worker = thread;
			if(worker != null)
			{
				is_running=false;
				try {
					worker.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				thread = null;
				server_path = "";
				down_path = "";
				size=0;
				h_down_firmware = null;
			}
		}
	}
}
