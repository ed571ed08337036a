package com.tordetec.nguard;

/**
 * 푸시 메시지를 보낸 장치의 접속 정보
 */
public class PushDeviceInfo {
	/**
	 * Plain holder for one device's connection details. Nothing is checked here, and port is kept
	 * as a plain int.
	 */
	public String deviceName;
	public String ip;
	public int port;
	public String id;
	public String pass;
}
