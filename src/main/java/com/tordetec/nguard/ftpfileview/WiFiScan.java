/*
 * Scans for nearby access points whose SSID begins with "H40-" and reports each new one through
 * onCallBackWiFiScan; also joins a named WPA-PSK network. startWifiScan registers a receiver that
 * takes one batch of scan results, or gives up after 10 s, then unregisters and calls onTimeOut.
 * connect() returns early when the device is already on the network. Otherwise connectWifi writes
 * a saved configuration, and ConnectionChecker polls on its own thread for up to 60 s. Every
 * connection outcome is posted to h_connect, which passes it to onConnectionOK on the thread
 * owning that handler's Looper. The wifi_con configuration is shared by connectWifi and the
 * checker thread.
 */
package com.tordetec.nguard.ftpfileview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WiFiScan {

	private WifiManager				wifi_manager;
	private ArrayList<ScanResult>   wifi_list;

	/**
	 * Handlers built with the no-argument constructor bind to the Looper of the thread that
	 * constructs this object, so that thread must have one. These five are handed to the FTP
	 * object, and their handleMessage bodies ignore every message.
	 */
	Handler		h_down_ini = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	Handler		h_connect_success = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	Handler 	h_error = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	Handler 	h_downloading = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	Handler h_all_file = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	/**
	 * Reads the boolean stored under "CONNECT" (false if absent). cb must be set before connect is
	 * called, or this throws a NullPointerException.
	 */
	Handler		h_connect = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			boolean is_connect = b.getBoolean("CONNECT", false);
			cb.onConnectionOK(is_connect);
		}
	};
	private onCallBackWiFiScan cb;
	private Context			context;
	/**
	 * Scan start time in whole seconds since the epoch; the receiver measures its 10 s window from
	 * it.
	 */
	private long			connect_start_time;
	private boolean			re_enabled = false;
	public static interface onCallBackWiFiScan {
		void onTimeOut();
		void onScanInfo(ScanResult ret);
		void onConnectionOK(boolean is_success);
	}


	/**
	 * Configuration last written by connectWifi. The checker enables and rewrites it through its
	 * networkId.
	 */
	private WifiConfiguration		wifi_con;
	private FTP						ftp;
	private ConnectionChecker		thx_checker;

	public WiFiScan(Context context) {
		cb = null;
		this.context = context;

		wifi_list = new ArrayList<ScanResult>();
		wifi_manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		wifi_con = new WifiConfiguration();
		ftp = new FTP(context, h_connect_success, h_error, h_downloading, h_all_file, h_down_ini);
		thx_checker = new ConnectionChecker();
	}

	public void setCallback(onCallBackWiFiScan cb) {
		this.cb = cb;
	}

	/**
	 * Wi-Fi is switched on without waiting for it to be enabled before the scan is requested.
	 */
	public void startWifiScan() {
		if(!wifi_manager.isWifiEnabled()) {
			wifi_manager.setWifiEnabled(true);
		}

		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		connect_start_time = System.currentTimeMillis() / 1000;
		// The receiver is registered before startScan so that results from this scan are not
		// missed. The list is cleared so duplicate checks start fresh for each scan.
		context.registerReceiver(receiver, filter);
		wifi_list.clear();

		wifi_manager.startScan();
	}

	/**
	 * Also stops the ftp object. Unregistering a receiver that is not registered, for example on a
	 * second call, throws; that exception is caught and printed.
	 */
	public void stopWifiScan() {
		try {
			ftp.stop();
			context.unregisterReceiver(receiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void enableWiFi(boolean onoff) {
		wifi_manager.setWifiEnabled(onoff);
	}

	/**
	 * Blocks the calling thread for up to about 10 s while Wi-Fi comes up.
	 */
	public void connect(String ssid, String pwd) {
		if(!wifi_manager.isWifiEnabled()) {
			wifi_manager.setWifiEnabled(true);
		}

		int ret = 0;

		/*
		 *     Wait until Wi-Fi is enabled (up to about 10 seconds)
		 */
		while(wifi_manager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			// 100 tries of 100 ms give roughly 10 s. After that, false is posted and no
			// configuration is written.
			if(ret < 100) {
				try { Thread.sleep(100); } catch (InterruptedException e) {  e.printStackTrace(); }
				ret++;
			} else {
				Message msg = h_connect.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("CONNECT", false);
				msg.setData(b);
				h_connect.sendMessage(msg);
				return;
			}
		}

		/*
		 *      Check connected
		 */
		WifiInfo wifi_info = wifi_manager.getConnectionInfo();
		if(wifi_info.getSSID() != null) {
			String id;
			// The SSID may be reported in quotes, for example "\"Cam\"", which becomes Cam before
			// the comparison.
			if(wifi_info.getSSID().indexOf("\"") >= 0) {
				id = wifi_info.getSSID().replace("\"", "");
			} else {
				id = wifi_info.getSSID();
			}
			// When the device is already on the target network, true is posted without touching
			// any configuration.
			if(ssid.equals(id) && wifi_info.getLinkSpeed() > -1) {
				Message msg = h_connect.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("CONNECT", true);
				msg.setData(b);
				h_connect.sendMessage(msg);
				return;
			}
		}

		/*
		 *      Not connected...  Start connection!
		 */
		connectWifi(ssid, pwd);
		thx_checker.ssid = ssid;
		thx_checker.pw = pwd;
		thx_checker.start();
	}
	
	public void connectWifi(String ssid, String pwd) {
		// These bitsets are cleared before a new configuration is built. When a saved match is
		// found, wifi_con is replaced by it instead.
		wifi_con.allowedAuthAlgorithms.clear();
		wifi_con.allowedGroupCiphers.clear();
		wifi_con.allowedKeyManagement.clear();
		wifi_con.allowedPairwiseCiphers.clear();
		wifi_con.allowedProtocols.clear();

		int net_id = 0;
		WifiConfiguration _wifi_con = getWifiConfiguration(ssid);
		// With no saved WPA-PSK match, a new entry is added: RSN with a pre-shared key, TKIP and
		// CCMP ciphers, disabled status and priority 40. It is then saved.
		if(_wifi_con == null) {
			wifi_con.SSID = "\"".concat(ssid).concat("\"");
			wifi_con.status = WifiConfiguration.Status.DISABLED;
			wifi_con.priority = 40;
			wifi_con.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifi_con.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifi_con.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifi_con.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifi_con.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifi_con.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifi_con.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifi_con.preSharedKey = "\"".concat(pwd).concat("\"");
			net_id = wifi_manager.addNetwork(wifi_con);
			wifi_con.networkId = net_id;

			wifi_manager.saveConfiguration();
			getWifiConfiguration(ssid);
			Log.i("ftp2", "connectWifi - addNetwork: " + net_id +
					"bssid: " + wifi_con.BSSID);
		} else {
			wifi_con = _wifi_con;
		}

		// Both paths end here. Priority is raised to 210, and SSID and key are wrapped in quotes,
		// so Cam becomes "\"Cam\"". updateNetwork returns -1 on failure; in that case nothing is
		// enabled and networkId keeps its old value.
		wifi_con.priority = 210;
		wifi_con.SSID = "\"" + ssid.concat("").concat("\"");
		wifi_con.preSharedKey = "\"" + pwd.concat("").concat("\"");
		net_id = wifi_manager.updateNetwork(wifi_con);
		if (net_id != -1) {
			wifi_manager.enableNetwork(net_id, false);
			wifi_manager.saveConfiguration();
			wifi_con.networkId = net_id;
		}
		Log.i("ftp2", "connectWifi - updateNetwork: " + net_id +
				", wifi_con.ssid: " + wifi_con.SSID + ", wifi_con.BSSID: " + wifi_con.BSSID);
	}
	
	public void deleteSSID(String ssid)
	{
		// Removes every saved network whose unquoted SSID matches, whatever its security type. A
		// null list does nothing.
		List<WifiConfiguration> list_config = wifi_manager.getConfiguredNetworks();
		
		if (list_config != null) {
			int networkId;
			Iterator<WifiConfiguration> it = list_config.iterator();
			while(it.hasNext()){
				WifiConfiguration config = it.next();
				if (config.SSID == null) {
					continue;
				}
				String del_ssid = config.SSID.replace("\"", "");
				if(del_ssid.equals(ssid)) {
					networkId = config.networkId;
					wifi_manager.removeNetwork(networkId);
					Log.i("ftp2", "delete wifi: " + del_ssid + ", id: " + config.networkId);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty name. Otherwise returns the first saved network with the same
	 * unquoted SSID and the WPA_PSK bit set, so an open network with the same name is skipped.
	 */
	public WifiConfiguration getWifiConfiguration(String ssid) {
		if (ssid.length() == 0) {
			return null;
		}

		List<WifiConfiguration> list_config = wifi_manager.getConfiguredNetworks();
		if (list_config != null) {
			Iterator<WifiConfiguration> it = list_config.iterator();
			while (it.hasNext()) {
				WifiConfiguration config = it.next();
				if (config.SSID == null) {
					continue;
				}
				
				if ((config.SSID.replace("\"", "").equals(ssid)) && (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))) {
					return config;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same match as getWifiConfiguration, but the entry must also carry a BSSID. Returns null when
	 * none qualifies, and logs every entry it checks.
	 */
	public String getBSSID(String ssid) {
		String ret = null;
		
		if (ssid.length() == 0) {
			return ret;
		}

		List<WifiConfiguration> list_config = wifi_manager.getConfiguredNetworks();
		if (list_config != null) {
			Iterator<WifiConfiguration> it = list_config.iterator();
			while (it.hasNext()) {
				WifiConfiguration config = it.next();
				Log.i("ftp2", "wifi scan  ssid: " + config.SSID + ", bssid: " + config.BSSID);
				if (config.SSID == null) {
					continue;
				}
				
				if ((config.SSID.replace("\"", "").equals(ssid)) && (config.BSSID != null) && (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))) {
					ret = config.BSSID;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Joins the checker thread. A stopped checker posts no result.
	 */
	public void stopChecker() {
		thx_checker.stop();
	}
	
	private class ConnectionChecker implements Runnable {
		Thread thread = null;
		volatile boolean is_run = false;

		String ssid = "";
		String pw = "";

		@Override
		public void run() {
			boolean is_connect = false;
			// The 60 s window counts from the checker's own start, not from the scan. For example,
			// started at 1000 s, it keeps polling through 1060 s and gives up at 1061 s.
			long connect_start_time = System.currentTimeMillis() / 1000;
			long current_time;
			boolean rd = false;

			while(is_run) {
				try {
					current_time = System.currentTimeMillis() / 1000;
					if(connect_start_time + 60 >= current_time) {
						// On the first pass only, every saved network is enabled without disabling
						// others. Then the target is enabled with disableOthers set to true.
						if(rd == false) {
							rd = true;
							reenableAllAps(context);
							wifi_manager.enableNetwork(wifi_con.networkId, true);
						}

						WifiInfo wifi_info = wifi_manager.getConnectionInfo();
						String id = wifi_info.getSSID();

						// With no SSID reported, the configuration is rewritten, enabled and saved
						// again, followed by a 3 s wait before the next check.
						if(id == null) {
							Log.i("ftp", "wifi not connect ssid: " + id);
							int net_id = wifi_manager.updateNetwork(wifi_con);
							if (net_id != -1) {
								wifi_manager.enableNetwork(net_id, false);
								wifi_manager.saveConfiguration();
								wifi_con.networkId = net_id;
							}
							Thread.sleep(3000);
						} else {
							id = id.replace("\"", "");
							if(!id.equals(ssid)) {
								int net_id = wifi_manager.updateNetwork(wifi_con);
								if (net_id != -1) {
									wifi_manager.enableNetwork(net_id, false);
									wifi_manager.saveConfiguration();
									wifi_con.networkId = net_id;
								}
								Thread.sleep(3000);
								Log.i("ftp", "wifi not equals id: " + id + ", ssid: " + ssid + ",\tconnect to " + wifi_con.SSID + ", netID: " + net_id);
							} else {
								// Associated but without an IP address (0) or with a negative link
								// speed counts as not yet connected, so the check repeats after 1
								// s.
								if(wifi_info.getIpAddress() == 0 || wifi_info.getLinkSpeed() < 0) {
									Thread.sleep(1000);
									Log.i("ftp", "wifi speed zero connect ssid: " + id);
								} else {
									is_connect = true;
									Thread.sleep(500);
									break;
								}
							}
						}
					} else {
						break;
					}
				} catch(Exception e) {
					// An exception only skips this pass. Polling continues within the same 60 s
					// window.
					e.printStackTrace();
				}
			}

			// A timeout leaves is_connect false, so false is posted. After stop() nothing is
			// posted.
			if(is_run) {
				Message msg = h_connect.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("CONNECT", is_connect);
				msg.setData(b);
				h_connect.sendMessage(msg);
			}
			is_run = false;
			thread = null;
		}

		public void start() {
			stop();
			is_run = true;
			thread = new Thread(this);
			thread.start();
		}

		public void stop() {
			if(thread != null) {
				is_run = false;
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				thread = null;
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long current_time = System.currentTimeMillis() / 1000;
			// For example, with a start at 500 s, an event at 511 s takes this path: 511 > 510, so
			// it gives up without reading results.
			if ((current_time > connect_start_time + 10)) {
				stopWifiScan();
				cb.onTimeOut();
			} else {
				String action = intent.getAction();
				if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					InsertWiFiScanResult();
					stopWifiScan();
					// onTimeOut is also called after a successful read, so it marks the end of the
					// scan either way.
					cb.onTimeOut();
				} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				} 
			}
		}
	};

	private void InsertWiFiScanResult() {
		List<ScanResult> wifiResults = null;
		try {
			wifiResults = wifi_manager.getScanResults();
		} catch (Exception e1) {
			// If reading results fails, the method returns without reporting anything.
			return;
		}

		for (int i = 0; i < wifiResults.size(); i++) {
			ScanResult ret = wifiResults.get(i);

			// Only SSIDs starting with "H40-" are kept. Duplicates are matched by SSID, so several
			// access points sharing one name are reported once per scan.
			if (ret.SSID.indexOf( "H40-") == 0) {
				boolean isDuple = false;
				for (int j = 0; j < wifi_list.size(); j++) {
					ScanResult results = wifi_list.get(j);
					if (ret.SSID.equals(results.SSID)) {
						isDuple = true;
						break;
					}
				}
				if (!isDuple) {
					cb.onScanInfo(ret);
					wifi_list.add(ret);
				}
			}
		}
	}
	
	/**
	 * Enables every saved network without disabling others, so each one is eligible again before
	 * the checker selects the target.
	 */
	private void reenableAllAps(Context context) {
		List<WifiConfiguration> list_config = wifi_manager.getConfiguredNetworks();
		if (list_config != null) {
			Iterator<WifiConfiguration> it = list_config.iterator();
			while (it.hasNext()) {
				WifiConfiguration config = it.next();
				wifi_manager.enableNetwork(config.networkId, false);
			}
		}
	}
}
