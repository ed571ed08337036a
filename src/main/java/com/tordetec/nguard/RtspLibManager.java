/*
 * Picks and loads the native RTSP library according to a CPU type reported by native code. It
 * extends SetupXMLManager so that it can store the app version code in the inherited preferences.
 * On a CPU type below 1 it copies an asset into the app's files directory when that copy is
 * missing or the app version has risen, then loads it from there; otherwise it loads the bundled
 * library by name. The copy and the load run on a worker thread under a progress dialog, the
 * calling thread joins that thread, and the decoder is then initialised at most once per instance.
 */
package com.tordetec.nguard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.tordetec.nguard.accountsetting.SetupXMLManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RtspLibManager extends SetupXMLManager {
	
	public static final String RTSP_LIB_NAME = "RtspAndroid";
	public static final String CPU_TYPE_CHECK_LIB_NAME = "Cpuabi";
	/**
	 * Asset read for the copy, and the file name it is written to under the app's files directory.
	 */
	public static final String NON_NEON_RTSP_LIB_COPY_BEFORE_NAME = "libRtspAndroid.mp3";
	public static final String NON_NEON_RTSP_LIB_COPY_AFTER_NAME = "non-neon.so";
	public static final String SHARED_KEY_VER_CODE = "VER_CODE";
	public static final int SHARED_KEY_VER_CODE_DEF = 1;
	private ProgressDialog progressDialog = null;
	/**
	 * Counts successful InitDecoder calls; while it is above zero, runInitDecoder skips the native
	 * call.
	 */
	private int init_cnt = 0;
	private Context context;
	public AppPakageManager pm;

	public RtspLibManager(Context context) {
		super(context);
		// These two libraries load in the constructor, before loadRtspLib makes the first
		// getCPUType call.
		System.loadLibrary("Cpuabi");
		System.loadLibrary("FTPAndroid");
		this.context = context;
		pm = new AppPakageManager(context);
		progressDialog = new ProgressDialog(context);

	}

	private native int getCPUType();
	
	native int InitDecoder();

	/**
	 * Any CPU type below 1 takes the non-neon path: 0 gives true, and 1 or more gives false.
	 */
	private boolean isNonNeon() {
		if (getCPUType() < 1) {

			return true;
		}
		return false;
	}

	public int load_XML_APPVersionCode() {

		// Falls back to 1 when nothing has been stored yet, so any installed version above 1
		// counts as an update on first run.
		return pref.getInt(SHARED_KEY_VER_CODE, SHARED_KEY_VER_CODE_DEF);
	}

	public boolean save_XML_APPversionCode(int newVersionCode) {
		prefEdit.putInt(SHARED_KEY_VER_CODE, newVersionCode);

		// commit writes synchronously and returns whether the write succeeded.
		return prefEdit.commit();
	}

	/**
	 * Example: stored code 3, installed code 4, and the copied file exists, so 4 is saved and the
	 * copy is redone. If the file is missing, the code is saved and the copy is done. On the neon
	 * path nothing is saved and nothing is copied.
	 */
	public void loadRtspLib() {
		String PACKAGE_NAME = pm.getPackageName();
		String NON_NEON_LIB_FILE_DIR = "data/data/" + PACKAGE_NAME + "/files/"
				+ NON_NEON_RTSP_LIB_COPY_AFTER_NAME;
		int oldVerCode = load_XML_APPVersionCode();
		int versionCode = pm.getVersionCode();

		boolean isNonNeonFlag = isNonNeon();
		boolean isCopyFlag = false;

		if (isNonNeonFlag) {
			File libfile = new File(NON_NEON_LIB_FILE_DIR);
			if (libfile.exists()) {
				isCopyFlag = false;
				// an app update brings a new library, so copy it again
				if (versionCode > oldVerCode) {
					save_XML_APPversionCode(versionCode);
					isCopyFlag = true;
				}
			} else {
				isCopyFlag = true;
				save_XML_APPversionCode(versionCode);
			}
		}
		copyNonNeonLib(isNonNeonFlag, isCopyFlag);
	}

	/**
	 * Shows a non-cancelable dialog, runs the copy and load on a new thread, and blocks in join
	 * until that thread ends.
	 */
	private void copyNonNeonLib(final boolean non_neon, final boolean copyFlag) {
		
		final boolean IS_NON_NEON = non_neon;
		final boolean IS_COPY = copyFlag;

		Log.i("cs", "IS NON NEON : " + IS_NON_NEON + " ,IS COPY " + IS_COPY);
		progressDialog.setMessage(context.getResources().getString(R.string.updateLib));

		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);


		progressDialog.show();
		
		Thread t = new Thread(new Runnable() {

			
			public void run() {

				if (IS_NON_NEON && IS_COPY){
					
					try {
						// Pauses one second before the copy; an interrupt only shortens the pause.
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}

					// MODE_PRIVATE replaces any earlier copy, and try-with-resources closes both
					// streams on every path.
					try (InputStream is = context.getAssets().open(NON_NEON_RTSP_LIB_COPY_BEFORE_NAME);
							FileOutputStream fos = context.openFileOutput(
								NON_NEON_RTSP_LIB_COPY_AFTER_NAME,
								Context.MODE_PRIVATE)) {

						// The whole asset goes into a single buffer sized by available() and is
						// written with one call.
						byte[] data = new byte[is.available()];
						while (is.read(data) != -1);
						fos.write(data);

					} catch (IOException e) {
						e.printStackTrace();
						// The worker thread has no looper, so the error toast is posted to the
						// main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								Toast.makeText(context, "Library Copy Error",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				// The load runs even when the copy was skipped or failed, and the dialog is
				// dismissed only after the load returns.
				loadRtspLibStart(IS_NON_NEON);
				progressDialog.dismiss();
			}
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The non-neon path loads by absolute file path; the other path loads by name, which Android
	 * resolves to libRtspAndroid.so in the app's native library directory.
	 */
	private void loadRtspLibStart(boolean isNonNeon) {
		if (isNonNeon) {
			String packageName = pm.getPackageName();

			System.load("/data/data/" + packageName + "/files/"
					+ NON_NEON_RTSP_LIB_COPY_AFTER_NAME);
			Log.i("cs", "===========NON_NEON===========");
			Log.i("cs", "===========NON_NEON===========");
			Log.i("cs", "===========NON_NEON===========");
		} else {

			System.loadLibrary(RTSP_LIB_NAME);
			Log.i("cs", "===========NEON===========");
			Log.i("cs", "===========NEON===========");
			Log.i("cs", "===========NEON===========");
		}
		runInitDecoder();
	}

	public void runInitDecoder() {

		// Because of this guard, later calls do nothing once one call has succeeded. An
		// UnsatisfiedLinkError is only logged and leaves the count at 0, so the next call tries
		// again.
		if (init_cnt<=0){
			try {
				InitDecoder();
				init_cnt++;
			} catch (UnsatisfiedLinkError e) {
				Log.i("e", "====================RTSP LIB ERR===========================");
			}

		}

	}
}
