/*
 * Runs an FTP client on its own worker thread, which executes integer commands queued by setCMD:
 * connect and log in, list the working directory, download a chosen file with percentage progress,
 * fetch a setup file, or collect every name containing .avi from four directory levels below
 * /blackbox. Results and failures go back only through the onFTPCallback, which must be set before
 * start(); without it the thread does nothing. The listing made by FTP_CHANGE_LIST is kept inside
 * run(), and FTP_DOWN looks up the file size in it, so a download needs a listing first. start()
 * clears any queued commands, so commands must be queued after it.
 */
package com.tordetec.nguard.ftpfileview;

import android.content.Context;
import android.util.Log;

import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ThxFTP implements Runnable {

	private onFTPCallback cb_ftp;
	public static final int FTP_READY = 0;
	public static final int FTP_CONNECT = 1;
	public static final int FTP_DOWN = 2;
	public static final int FTP_CHANGE_LIST = 3;
	public static final int FTP_GET_ALLFILE = 4;
	public static final int FTP_DOWN_SETUP = 5;

	Thread				thread = null;
	/**
	 * The worker reads this flag on each pass. Clearing it ends the loop only after the current
	 * command finishes, and the client is then logged out.
	 */
	volatile boolean	is_running = false;
	private Context		context;
	private FTPClient	ftp_client;
	private SetupXMLManager setupXMLManager;
	private ArrayList<String>   arr_file;
	
	private final String ip;
	private final int	 port = 21;
	private final String id = "";
	private final String pw = "";

	/**
	 * Used to build FTP_DOWN paths and as the directory for FTP_CHANGE_LIST. Callers set it before
	 * queuing those commands. Connect, start() and a failed directory change reset it to
	 * /blackbox.
	 */
	public String		current_path = "/blackbox";				// current FTP path
	/**
	 * Must match a name in the last listing, or FTP_DOWN reports -1.
	 */
	public String		down_file_name = "";

	static final int BUF_SIZE = 65536;
	/**
	 * All timeouts are in milliseconds: 3000 ms to connect, 10000 ms on data transfers, and
	 * 6000000 ms (100 minutes) on the control socket once connected.
	 */
	static final int CONNECT_TIMEOUT = 3000;
	static final int DOWN_TIMEOUT = 10000;
	static final int SOCK_TIMEOUT = 6000000;
	
	/**
	 * A concurrent queue lets setCMD be called from any thread while the worker polls it. Each
	 * command runs once, in the order it was offered.
	 */
	private Queue<Integer>   cmd;
	public interface    onFTPCallback {
		void			onConnected(boolean is_connected, int cmd );
		void			onListAllFiles( ArrayList<String> ret );
		void			onErrorMsg(String error );
		void			onDownloding(int progress, boolean is_complete);
		void			onDownIni(boolean result);
	}
	
	public ThxFTP(Context context) {
		cb_ftp = null;
		this.context = context;
		cmd = new ConcurrentLinkedQueue<Integer>();
		ftp_client = new FTPClient();
		setupXMLManager = new SetupXMLManager(context);
		ip = setupXMLManager.loadDeviceIP();
		arr_file = new ArrayList<String>();
	}
	
	public void setCMD(int _cmd) {
		cmd.offer(_cmd);
	}
	
	public void setFTPCallback(onFTPCallback cb) {
		cb_ftp = cb;
	}

	@Override
	public void run() {
		// Every result is delivered through the callback, so with none set, run returns at once
		// and the thread ends.
		if(cb_ftp != null) {
			boolean	noop_ret = false;
			long 	old_time=0, new_time;
			old_time = System.currentTimeMillis();

			// Kept across commands so FTP_DOWN can find a file's size. It stays null until the
			// first FTP_CHANGE_LIST.
			FTPFile[] ftp_files = null;
			while(is_running) {
				try {
					Thread.sleep(100);

					/*
					 *       WAIT COMMAND (CONNECT / LIST / DOWN)
					 */
					// keep the control connection alive
					new_time = System.currentTimeMillis();
					if(old_time <= new_time + 500) {
						if(ftp_client.isConnected() ) {
							noop_ret = ftp_client.sendNoOp();
						}
						old_time = System.currentTimeMillis();
						Log.i("ftp", "noop(): " + noop_ret);
					}
					
					// At most one command is taken per 100 ms pass, so a burst of commands is
					// worked through over several passes.
					if(cmd.size() == 0) continue;
					
					switch(cmd.poll()) {
					case FTP_CONNECT:
						// A repeated connect ends the existing session first, so the same client
						// object is reused.
						if(ftp_client.isConnected())	{
							ftp_client.logout();
							ftp_client.disconnect();
						}

						ftp_client.setConnectTimeout(CONNECT_TIMEOUT);
						ftp_client.setDataTimeout(DOWN_TIMEOUT);
						ftp_client.setControlEncoding("EUC-KR");
						ftp_client.connect(ip, port);
						ftp_client.setBufferSize(BUF_SIZE);

						// A control keep-alive of 300 seconds makes the library send NOOPs on the
						// control connection during long transfers.
						ftp_client.setControlKeepAliveTimeout(300);

						// The server greeting must be a 2xx reply; otherwise the socket is closed
						// and the command ends without login.
						if(!FTPReply.isPositiveCompletion(ftp_client.getReplyCode())) {
							// not connected
							ftp_client.disconnect();
							cb_ftp.onErrorMsg( "failed to connect to /" + ip);
							continue;
						}

						ftp_client.setSoTimeout(SOCK_TIMEOUT);

						Log.i("ftp", "get ReplyString :" + ftp_client.getReplyString());

						// check id, pw
						if(!ftp_client.login(id, pw)) {
							// failed
							ftp_client.logout();
							ftp_client.disconnect();
							cb_ftp.onErrorMsg(  "failed to connect to /" + ip + " check id, pw");
							continue;
						}

						// success
						ftp_client.setFileType(FTPClient.BINARY_FILE_TYPE);
						ftp_client.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
						// In active mode the server opens the data connection back to the device
						// for each listing and transfer.
						ftp_client.enterLocalActiveMode();
						current_path = "/blackbox";
						// The second argument, 1, equals FTP_CONNECT.
						cb_ftp.onConnected(true, 1);
						break;

					case FTP_DOWN_SETUP:
						 {
							if(!ftp_client.isConnected()) {
								cb_ftp.onErrorMsg( context.getResources().getString(R.string.CONNECT_CLOSE) );
								cb_ftp.onErrorMsg( "failed to connect." );
								break;
							}

							ftp_client.sendNoOp();
							
							// The server path is fixed. The local setup.ini under the saved
							// directory is overwritten even if the retrieval fails.
							String _path = setupXMLManager.loadSavePath() + "/" + "setup.ini";
							File get_file = new File(_path);
							FileOutputStream os = new FileOutputStream(get_file);
							try {
								if(ftp_client.retrieveFile("/setup/setup.ini", os)) {
									cb_ftp.onDownIni(true);
								} else {
									cb_ftp.onDownIni(false);
								}
							} finally {
								os.close();
							}
						}
						break;
					case FTP_DOWN:
						{
							// not connected
							if(!ftp_client.isConnected()) {
								cb_ftp.onErrorMsg( context.getResources().getString(R.string.CONNECT_CLOSE) );
								cb_ftp.onDownloding(-1, false);
								break;
							}

							// If no listing has been made yet, the command ends silently with no
							// callback.
							if(ftp_files != null) {
								ftp_client.sendNoOp();

								String _path = setupXMLManager.loadSavePath() + "/" + down_file_name;
								File get_file = new File(_path);
								
								long size = 0;
								for(int i=0; i<ftp_files.length; i++) {
									if(ftp_files[i].getName().equals(down_file_name)) {
										size = ftp_files[i].getSize();
										break;
									}
								}
								
								// A name missing from the listing leaves size at 0, which is
								// reported as -1 without creating the local file.
								if(size <= 0) {
									cb_ftp.onDownloding(-1, false);
								} else {
									Log.i("ftp", "file donw start ===== path: " + _path + ", size: " + size);
									final long size_semp = size;
									File down_file = get_file;
									FileOutputStream outputStream = new FileOutputStream(down_file);
									CountingOutputStream cos = new CountingOutputStream(outputStream) 
									{						
										@Override
										protected void beforeWrite(int n) {
											super.beforeWrite(n);
											// beforeWrite runs before each chunk, so the
											// percentage covers only bytes already written. For
											// example, with size 2,000,000 and 500,000 bytes
											// written, the next chunk reports 25. The last chunk
											// reports below 100, so completion comes only from a
											// true result of retrieveFile.
											long progress = (getCount() * 100 / size_semp);
											cb_ftp.onDownloding((int) progress, false);
										}
									};
									try {
										if(ftp_client.retrieveFile(current_path + "/" + down_file_name, cos)) {
											cb_ftp.onDownloding(100, true);
										} else {
											cb_ftp.onDownloding(-1, false);
										}
									} finally {
										outputStream.close();
									}
									Log.i("ftp", "file down complete");
								}
							}
						}
						break;
					case FTP_CHANGE_LIST:
						/*
						 *      CHANGE PATH LIST
						 */
						if(!current_path.equals("")){
							// On failure only the field is reset. The server's working directory
							// stays where it was, and that is what gets listed. No callback is
							// sent for a listing.
							if(!ftp_client.changeWorkingDirectory(current_path)) {
								current_path = "/blackbox";
							}
							ftp_files = null;
							ftp_files = ftp_client.listFiles();
						}
						break;

					case FTP_GET_ALLFILE:
						if(ftp_client.isConnected()) {
							ftp_client.sendNoOp();
							Log.i("ftp", "read start=======================");
							{
								arr_file = new ArrayList<String>();
								// Only bare file names are collected, so the caller gets no
								// directory path with them. One NOOP is sent per third-level
								// directory.
								FTPFile[] tree_year = ftp_client.listFiles("/blackbox");
								for(int year=0; year<tree_year.length; year++) {
									if(tree_year[year].isDirectory()) {
										FTPFile[] tree_month = ftp_client.listFiles("/blackbox/" + tree_year[year].getName());
										for(int month=0; month<tree_month.length; month++) {
											if(tree_month[month].isDirectory()) {
												FTPFile[] tree_day = ftp_client.listFiles("/blackbox/" + tree_year[year].getName() + "/" + tree_month[month].getName());
												for(int day=0; day<tree_day.length; day++) {
													if(tree_day[day].isDirectory()) {
														ftp_client.sendNoOp();
														
														FTPFile[] tree_hour = ftp_client.listFiles("/blackbox/" + tree_year[year].getName() + "/" + tree_month[month].getName() + "/" + tree_day[day].getName());
														for(int hour=0; hour<tree_hour.length; hour++) {
															if(tree_hour[hour].isDirectory()) {
																FTPFile[] tree_file = ftp_client.listFiles("/blackbox/" +
																		tree_year[year].getName() + "/" +
																		tree_month[month].getName() + "/" +
																		tree_day[day].getName() + "/" +
																		tree_hour[hour].getName() );
															
																for(int _file=0; _file<tree_file.length; _file++) {
																	if(tree_file[_file].getName().indexOf(".avi") > -1) {
																		arr_file.add(tree_file[_file].getName());
																		Log.i("ftp", "read file: " + tree_file[_file].getName());
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
								
								// arr_file is replaced on each run, so the callback receives a
								// fresh list object.
								cb_ftp.onListAllFiles(arr_file);
							}
							Log.i("ftp", "read end=======================");
						}
						break;
					}
				} catch(IOException e) {
					Log.i("ftp", e.getMessage() );
					cb_ftp.onErrorMsg( e.getMessage() );
					// A closed connection ends the loop and the thread. Other IOExceptions are
					// reported, and the loop keeps taking commands.
					if(e instanceof FTPConnectionClosedException) break;
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Reached after stop() or a closed connection. Errors during logout are only printed.
			try {
				ftp_client.logout();
				ftp_client.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * stop() runs first so that only one worker exists. The queue and path state are reset before
	 * the new thread starts, and native init follows it.
	 */
	public void start() {
		stop();
		cmd.clear();

		current_path = "/blackbox";
		down_file_name = "";

		is_running = true;
		thread = new Thread(this);
		thread.start();
		
		jniInitFTP();
	}

	public void stop()
	{
		if(thread != null) {
			// join waits for the current command to finish, which for a download can take as long
			// as the transfer.
			jniUninitFTP();
			is_running = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
		
	}


	native int jniInitFTP();
	native int jniUninitFTP();
}
