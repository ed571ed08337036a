/*
 * Polls once a second on its own thread while is_run is set. Each pass checks that the service
 * flag is on, that the Wi-Fi SSID matches the saved device, and that jniStateOK is not negative.
 * Any failed check saves the flag as false, posts state -1 to the handler and ends the loop.
 * Otherwise the thread reads three axis values and posts state 1 when any axis changed by more
 * than the threshold since the last reading. startThx calls jniInitFTP and starts the thread;
 * stopThx clears is_run and calls jniUninitFTP.
 */
package com.tordetec.nguard.emergency;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 긴급응답서비스의 센서 감시 스레드<br>
 * 일정간격으로 차량 센서를 측정하고, 비정상적인 값이 발생할 경우 핸들러에 알린다.
 */
public class ServiceThread extends Thread{
	public boolean is_run = false;
	String device;
	
	EmergencyXMLManager xml;
	
	Context context;
	Handler handler;
	// 센서 허용값
	int sensitivity = 0;
	
	boolean is_emergency;
	
	public ServiceThread(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
		
		xml = new EmergencyXMLManager(context);
		
		device = xml.loadDevice();
		// A stored level of 0 or less becomes 5. The threshold is then 200 + 50 × level, so the
		// default 3 gives 350 and 5 gives 450.
		sensitivity = xml.loadShockInfo();
		if(sensitivity <= 0){
			sensitivity = 5;
		}
		sensitivity = 200 + (sensitivity * 50);
	}
	
	/**
	 * 서비스 스레드를 실행한다.
	 */
	public void startThx(){
		// stopThx acts only when is_run is true, so on a fresh thread this call does nothing.
		stopThx();
		jniInitFTP();
		
		is_run = true;
		start();
	}
	
	/**
	 * 서비스 스레드를 중지시킨다.
	 */
	public void stopThx(){
		if(is_run){
			// is_run is cleared under this object's lock, so the loop exits at its next check
			// after its current sleep; jniUninitFTP follows.
			synchronized (this) {
				is_run = false;
				notify();
				
				jniUninitFTP();
			}
		}
	}
	
	/**
	 * 1초마다 Wifi 연결 상태와 G센서 값을 확인한다.
	 */
	@Override
	public void run() {
		
		final int ONE_MSEC = 1000; // 1 second. 
		int i,j,l; // 센서 축이 3개 이기 때문에 3개의 변수가 필요.
		j = i = l=0;
		int sensor[] = new int[3]; // 센서로 부터 받아오는 값.
		
		sensor[0] = sensor[1] = sensor[2] = 0;
		WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE); 
		is_emergency = xml.loadEmergencyOn();
		
		while( is_run ){
			try {
				Thread.sleep( ONE_MSEC );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// is_emergency is read once before the loop, so turning the flag off later does not
			// end the loop at this check.
			if( !is_emergency ){
            	sendMsg( -1 );
				break;
			}
			
            WifiInfo info = manager.getConnectionInfo();
            // A null SSID is treated as a lost connection. Otherwise the SSID, with its
            // surrounding quotes removed, must equal the saved device name.
            if( info.getSSID() == null ){
            	sendMsg( -1 );
            	break;
            }
			
            String valdevice = info.getSSID().replace("\"", "");
            if( !device.equals(valdevice) ){
            	sendMsg( -1 );
            	break;
            }
            
			int check = jniStateOK();
			if( check < 0 ){
            	sendMsg( -1 );
				break;
			}else{
				jniGetGsensor( sensor );
				// All-zero previous values mean there is no baseline yet, so the first reading is
				// only stored. A real reading of exactly 0, 0, 0 resets the baseline the same way.
				if( i == 0 &&  j == 0 &&  l == 0 ){
					i = sensor[0];
					j = sensor[1];
					l =  sensor[2];
				}else{
					// An axis alerts when it differs from its last value by more than sensitivity
					// in either direction. For example, with 350 and a last x of 1000, an x above
					// 1350 or below 650 sends 1. Only the first such axis sends, so each pass
					// posts at most one alert.
					if( sensitivity + i < sensor[0] || i - sensitivity > sensor[0] ){
						sendMsg( 1 );
					} else if( sensitivity + j < sensor[1]|| j - sensitivity > sensor[1] ){
						sendMsg( 1 );
					} else if( sensitivity + l < sensor[2] || l - sensitivity > sensor[2] ){
						sendMsg( 1 );
					}
					// The baseline moves to the latest reading on every pass, so alerts measure
					// change between consecutive seconds, not drift from the first reading.
					i = sensor[0];
					j = sensor[1];
					l = sensor[2];					
				}
			}
		}
		super.run();
	}
	
	/**
	 * 핸들러에 값을 전달한다. 
	 */
	public void sendMsg( int state ){		
		// A stop state also saves the flag as off, so the setup screen and later starts see the
		// service as off.
		if(state < 0){
			xml.saveEmergencyOn(false);
		}
		
		// The message is delivered on the handler's thread, where the service reads the
		// EMERGENCY_STATE key.
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("EMERGENCY_STATE", state);
		msg.setData(b);
		handler.sendMessage(msg);
		Log.i("ftp2", "sendMsg: "+ state);
	}	
	
	
	public native int jniInitFTP(); // INIT
    public native int jniStateOK(); // 연결 상태
    public native int jniGetGsensor( int sensor[] ); // 센서 값 가져오기 3개
    public native int jniUninitFTP();
}
