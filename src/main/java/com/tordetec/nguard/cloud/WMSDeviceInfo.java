/*
 * Holds one device entry as plain mutable fields: name, IP address text, port, site ID, site
 * password and MAC address. Each getter returns what its setter stored. Unset fields stay null, or
 * 0 for the port. CloudDeviceList fills them through addWMSDeviceInfo.
 */
package com.tordetec.nguard.cloud;

public class WMSDeviceInfo {

	private String mDeviceName;
	private String mIPAddr;
	private int mPort;
	private String mSiteID;
	private String mSitePass;
	private String macAddr;
	
	public String getSiteID() {
		return mSiteID;
	}
	public void setSiteID(String mSiteID) {
		this.mSiteID = mSiteID;
	}
	public String getSitePass() {
		return mSitePass;
	}
	public void setSitePass(String mSitePass) {
		this.mSitePass = mSitePass;
	}
	public String getMacAddr() {
		return macAddr;
	}
	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}
	public String getDeviceName() {
		return mDeviceName;
	}
	public void setDeviceName(String mDeviceName) {
		this.mDeviceName = mDeviceName;
	}
	public String getIPAddr() {
		return mIPAddr;
	}
	public void setIPAddr(String mIPAddr) {
		this.mIPAddr = mIPAddr;
	}
	public int getPort() {
		return mPort;
	}
	public void setPort(int mPort) {
		this.mPort = mPort;
	}
	
}
