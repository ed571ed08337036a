/*
 * Wraps a ThxFTP worker behind a small API: the methods store a path or file name on the worker
 * and pass it command codes. Its callback object turns each event into a Message for one of the
 * five Handlers given to the constructor, with data in a Bundle under PER, ERR, allFile or
 * INI_DOWN.
 */
package com.tordetec.nguard.ftpfileview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class FTP {

	public  Handler h_connect_success, h_error, h_downloading, h_all_file, h_down_ini;
	private ThxFTP thx_ftp;
	
	public FTP(Context context, Handler connect_souccess,Handler error, Handler downloading, Handler all_file, Handler down_ini)
	{
		h_connect_success = connect_souccess;
		h_error = error;
		h_downloading = downloading;
		h_all_file = all_file;
		h_down_ini = down_ini;

		thx_ftp = new ThxFTP(context);
		thx_ftp.setFTPCallback(cb_ftp);

	}
	
	public void startFTP()
	{
		// The worker is started before the connect command is passed to it.
		thx_ftp.start();
		thx_ftp.setCMD(ThxFTP.FTP_CONNECT); // connect
	}
	
	public void setCommand(int cmd)
	{
		thx_ftp.setCMD(cmd);
	}
	
	public void setCurrentPath(String path)
	{
		// An empty path is ignored and no command is sent.
		if(!path.equals(""))
		{
			thx_ftp.current_path = path;
			setCommand(ThxFTP.FTP_CHANGE_LIST); // set path
		}

	}
	
	public void Down(String path, String file_name)
	{
		thx_ftp.current_path = path;
		thx_ftp.down_file_name = file_name;
		// The path and file name are stored first, and the list-change command goes before the
		// download command.
		setCommand(ThxFTP.FTP_CHANGE_LIST); // set path
		setCommand(ThxFTP.FTP_DOWN); // download
	}

	public void stop()
	{
		thx_ftp.stop();
	}
		
	
	ThxFTP.onFTPCallback cb_ftp = new ThxFTP.onFTPCallback() {

		@Override
		public void onDownloding(int per, boolean is_download) {
			
			// Progress of 100 or more is held at 99 unless is_download is true.
			if(per >= 100 && !is_download)
				per =99;

			Message msg =h_downloading.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("PER", per);
			msg.setData(b);
			h_downloading.sendMessage(msg);
		}
		
		@Override
		public void onErrorMsg(String error_msg) {

			Message msg = h_error.obtainMessage();
			Bundle b = new Bundle();
			b.putString("ERR", error_msg);
			msg.setData(b);
			h_error.sendMessage(msg);
		}
		
		@Override
		public void onConnected(boolean is_connect, int connect_err) {
			
			// A failed connect posts nothing, and connect_err is not forwarded.
			if(is_connect)
			{
				Message msg = h_connect_success.obtainMessage();
				h_connect_success.sendMessage(msg);
			}
		}

		@Override
		public void onListAllFiles(ArrayList<String> allFile) {

			Message msg = h_all_file.obtainMessage();
			Bundle b = new Bundle();
			b.putStringArrayList("allFile",allFile);
			msg.setData(b);
			h_all_file.sendMessage(msg);
		}

		@Override
		public void onDownIni(boolean is_finish) {
			Message msg = h_down_ini.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("INI_DOWN",is_finish);
			msg.setData(b);
			h_down_ini.sendMessage(msg);

		}
	};
}
