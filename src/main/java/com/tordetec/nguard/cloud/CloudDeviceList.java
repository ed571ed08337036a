/*
 * Lists devices on a screen and, on a tap, copies the chosen device's name, address, port and
 * login into SelectedDeviceInfor's static fields before opening the channel selection screen.
 * onCreate shows a progress dialog and starts a worker thread. The worker waits one second, fills
 * the wmsInfo array with two fixed entries, dismisses the dialog and posts a message. The handler
 * then binds the array to the list on the main thread.
 */
package com.tordetec.nguard.cloud;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetec.nguard.R;
import com.tordetec.nguard.liveviewer.ChannelSelect;
import com.tordetec.nguard.liveviewer.SelectedDeviceInfor;

public class CloudDeviceList extends ListActivity {

	private ProgressDialog progressDialog;
	private WMSDeviceInfo[] wmsInfo;

	/**
	 * Built during field initialization in onCreate's thread, so handleMessage runs on the main
	 * thread. The message code is ignored, and any message rebuilds the list adapter.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			showListView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.clouddevicelist);
		
		progressDialog = new ProgressDialog(this);
		
		// 디바이스 정보 가져오는 곳
		getWebWMSDeviceInfo();
		
	}
	
	/**
	 * Replaces the array with instanceNum new empty entries; addWMSDeviceInfo relies on this
	 * having run for its index.
	 */
	private void init(int instanceNum) {
		int i = 0;
		wmsInfo = new WMSDeviceInfo[instanceNum];
		for (i = 0; i < instanceNum; i++) {
			wmsInfo[i] = new WMSDeviceInfo();
		}
	}

	/**
	 * Returns 1 after setting all six fields of entry arrNo, or -1 if that slot is null. An index
	 * past the array's end throws.
	 */
	private int addWMSDeviceInfo(int arrNo, String macAddr, String deviceName, String ipAddr, int port, String siteId, String sitePass) {
		if (wmsInfo[arrNo] == null) {
			return -1;
		} else {
			wmsInfo[arrNo].setMacAddr(macAddr);
			wmsInfo[arrNo].setDeviceName(deviceName);
			wmsInfo[arrNo].setIPAddr(ipAddr);
			wmsInfo[arrNo].setPort(port);
			wmsInfo[arrNo].setSiteID(siteId);
			wmsInfo[arrNo].setSitePass(sitePass);
		}
		return 1;
	}

	private void showListView() {
		setListAdapter(new ArrAdapter(this));
	}

	/**
	 * ArrNum is the tapped list position, which matches the wmsInfo index because the adapter is
	 * built on the same array.
	 */
	private void setSelectDeviceInfo(int ArrNum) {
		SelectedDeviceInfor.device = wmsInfo[ArrNum].getDeviceName();
		SelectedDeviceInfor.ip = wmsInfo[ArrNum].getIPAddr();
		SelectedDeviceInfor.port = wmsInfo[ArrNum].getPort();
		SelectedDeviceInfor.id = wmsInfo[ArrNum].getSiteID();
		SelectedDeviceInfor.pass = wmsInfo[ArrNum].getSitePass();
	}

	private void getWebWMSDeviceInfo() {

		progressDialog.setMessage("불러오는 중...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Thread(new Runnable() {

			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int getInstanceNum = 2;
				init(getInstanceNum);
				for (int i = 0; i < getInstanceNum; i++)
					addWMSDeviceInfo(i, "DD:DD:DD_"+i, "제목없음_"+i, "434.322.344.222_"+i, 5445, "admin", "1111");

				// The dialog is closed before the message is posted, so the list is bound only
				// after loading finishes.
				progressDialog.dismiss();
				mHandler.sendMessage(mHandler.obtainMessage(1));
			}
		}).start();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {

		setSelectDeviceInfo(pos);

		Intent i = new Intent(CloudDeviceList.this, ChannelSelect.class);
		startActivity(i);
	}

	private class ArrAdapter extends ArrayAdapter {
		Activity context;

		public ArrAdapter(Activity context) {
			super(context, R.layout.list_row, wmsInfo);
			this.context = context;
		}

		/**
		 * Each call inflates a new row and does not reuse convertView; the row shows only the
		 * device name at that position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(R.layout.list_row, null);
			TextView textView = (TextView) row.findViewById(R.id.textrow);
			textView.setText(wmsInfo[position].getDeviceName());

			return (row);
		}
	}

}
