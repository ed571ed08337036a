/*
 * Runs the emergency response in the background. Each start launches a ServiceThread that watches
 * the Wi-Fi device and the three sensor values, and posts states back to handler on the main
 * thread. A negative state stops the thread, raises the static crash flag that the setup screen
 * polls, and stops the service. A non-negative state sends one SMS to the first text number. After
 * the send result or a 10 s timeout, the service dials the call number; with no text number it
 * dials straight away. is_text allows only one message in flight at a time. is_ring, kept current
 * by the call-state listener, stops callPhone from dialing during a call.
 */
package com.tordetec.nguard.emergency;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.tordetec.nguard.R;

/**
 * 긴급 응답 서비스와 관련된 Service
 */
public class EmergencyService  extends Service{
    
    EmergencyXMLManager xml;
    
    /**
     * text is the SMS recipient and call is the number dialed. Both are reloaded from preferences
     * on every non-negative state, and an empty string means the number is not set.
     */
    String text;
    String call;
    
    /**
     * car and name fill the SMS body.
     */
    String car;
    String name;
    
    public String device;
    
    // 통화 중 여부
    boolean is_ring;
    // 텍스트메세지 전송 여부
    boolean is_text;
    
    /**
     * The sensor thread for the current start. The handler sets it to null after a negative state,
     * so neither the handler nor onDestroy stops the same thread twice.
     */
    ServiceThread thx;
    
    /** 통화 상태 감시용 */ 
    TelephonyManager tManager;
    
    @Override
    public void onCreate() {
    	Log.i("ftp2", "create service");
        super.onCreate();
    }
    
    /** 
	 * RestartService로 향하는 재시작 알람을 10초 간격으로 등록한다.
	 */
    void registerRestartAlarm(){
    	// The alarm targets RestartService by class and action. unregisterRestartAlarm builds the
    	// identical intent with request code 0, so its cancel matches this same PendingIntent.
    	Intent intent = new Intent(this, RestartService.class);
    	intent.setAction("ACTION.RESTART.EmergencyService");
    	PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        
    	long firstTime = SystemClock.elapsedRealtime();
    	// The first alarm fires 10 s from now on the elapsed-time clock, then repeats every 10 s.
    	// ELAPSED_REALTIME_WAKEUP lets the alarm wake the device.
    	firstTime += 10*1000;
    	
    	AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
    	
    	am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 10*1000, sender);
    }
    
    /**
	 * 재시작 알람을 해제한다.
	 */
    void unregisterRestartAlarm(){
    	Intent intent = new Intent(this, RestartService.class);
    	intent.setAction("ACTION.RESTART.EmergencyService");
    	PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        
    	AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
    	am.cancel(sender);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("ftp2", "start service, flags: "+ flags);
		
		// Loads the native library behind ServiceThread's jni methods. It must be loaded before
		// startThx calls jniInitFTP.
		System.loadLibrary("FTPAndroid");
		
		// Reset so each start begins with no message in flight and no call assumed active.
		is_ring = false;
		is_text = false;
		
		xml = new EmergencyXMLManager(this);
		// 쓰레드 실행.
		
		thx = new ServiceThread(this, handler);
		thx.startThx();
		
		// Cleared before monitoring begins, so a flag left over from an earlier stop does not make
		// the setup screen uncheck its box.
		is_emergency_crash = false;
		tManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	// The listener keeps is_ring current, so callPhone skips dialing while the phone is
    	// ringing or off-hook.
    	tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Receives the result of the PendingIntent passed to sendTextMessage, whose action matches
		// this filter.
		registerReceiver(smsReceiver, new IntentFilter("SMS_SENT"));
		
		// START_STICKY asks the system to recreate the service if it is killed, which runs this
		// method again and builds a new thread.
		return START_STICKY;
	}
    
    /**
	 * 메세지 확인
	 */
    private void checkMessage(){
		// Both the SMS result and the 10 s timer land here. Clearing is_text means only the first
		// of them places the call and the second does nothing.
		if (is_text) {
			is_text = false;
			// An empty call number means texting only, so no call follows the message.
			if (!call.equals("")) {
				callPhone(call);
			}
		}
    	return;
    }
    
    /*
     * call 응답여부
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
    	@Override
    	public void onCallStateChanged(int state, String incomingNumber) {
			// IDLE clears is_ring, while OFFHOOK and RINGING set it. Any active or incoming call
			// therefore blocks callPhone.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: // 수화기를 놓았을 때.
				is_ring = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK: // 받고 있을때, dail 시도 시에.
				is_ring = true;
				break;
			case TelephonyManager.CALL_STATE_RINGING: // 전화오는 중이기 때문에 벨 울릴때
				is_ring = true;
				break;
			default:
				break;
			}
    	}
    };
    
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
    		// States come from ServiceThread.sendMsg, where a negative value means stop and 1
    		// means an alert. A missing key reads as -1 and is also treated as stop.
    		int state = msg.getData().getInt("EMERGENCY_STATE", -1);
        	if(state < 0){
        		// thx is null once a stop has been handled, so the thread is stopped and the crash
        		// flag raised only once per start.
        		if(thx != null){
        			thx.stopThx();
        			thx = null;
        			is_emergency_crash = true;
        		}
        		stopSelf();
        	}else{
	    		// The numbers are read fresh on each alert, so edits made in the setup screens
	    		// while the service runs take effect.
	    		text = xml.loadTextNumber1();	
	    		call = xml.loadCallNumber();
	    		
	    		car = xml.loadCarNumber();
	    		name = xml.loadUserName();
	    		
	    		// Nothing happens when both numbers are empty or while a message is still in
	    		// flight. This keeps repeated alerts during the wait from sending more texts.
	    		if ((!text.equals("") || !call.equals("")) && !is_text) {
	    			try {
	    				if(!text.equals("")){
	    					Log.i("ftp2", "sendtextmessage: "+ text);
	    					// is_text is set before sending, so checkMessage, reached from the SMS
	    					// result or the timer, knows a call is still owed.
	    					is_text = true;
	    					
	    					PendingIntent pi = PendingIntent.getBroadcast(EmergencyService.this,
	    							0,new Intent("SMS_SENT"),0);
	    					SmsManager sms = SmsManager.getDefault();
	    					
	    					// The body holds a name line and a car-number line, then the fixed
	    					// alert text, then the app name between dashes, all from string
	    					// resources.
	    					String str = getResources().getString(R.string.CAR_NAME)+": "+ name+
    							"\n" + getResources().getString(R.string.CAR_NUMBER) + ": " + car + "\n" +
    							getResources().getString(R.string.SEND_TEXT) + "\n" +
    							"-"+ getResources().getString(R.string.app_name) +"-";
	    					
	    					sms.sendTextMessage(text, null, str, pi, null);
	    					// If no send result arrives within 10 s, checkMessage still runs and
	    					// places the call.
	    					h_sms_check.sendEmptyMessageDelayed(0, 10000);
	    				}else if(!call.equals("")){
	    					callPhone(call);
	    				}
	    			} catch (Exception e) {
	    				// On any failure, is_ring is cleared and checkMessage runs at once. If
	    				// is_text was already set, the call still goes out.
	    				is_ring = false;
	    				Log.i("ftp2", "call 예외발생!!!!!!!!");
	    				e.printStackTrace();
	    				h_sms_check.sendEmptyMessage(0);
	    			}
	    		}
        	}
        }
    };
    
    Handler h_sms_check = new Handler(){
        @Override
        public void handleMessage(Message msg) { 
        	Log.i("ftp2", "checkMessage()  - sendmessage file");
        	checkMessage();
        }
    };
    
    /**
     * 전화번호를 통한 긴급응답 서비스로 전화를 건다.
     * @param call 긴급응답서비스 전화번호
     */
    public void callPhone( String call ){
    	// The whole method is skipped while is_ring is set. No new call starts during an active or
    	// ringing call, or right after an earlier callPhone.
    	if(!is_ring){
    		Log.i("ftp2", "call: "+ call);
    		try {
				// Waits 1.5 s before dialing.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		
			// is_ring is set before the call starts, so a second callPhone arriving before the
			// listener reports OFFHOOK does not dial again.
			is_ring = true;
    		
    		Log.i("ftp2", "=========== call ");
			Uri number = Uri.parse("tel:" + call);
			// ACTION_CALL dials directly without a confirmation screen, which needs the CALL_PHONE
			// permission. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
			Intent callers = new Intent(Intent.ACTION_CALL, number);
			callers.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callers );
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
		// The service is start-only and does not support binding.
		return null;
	}
	
	@Override
	public void onDestroy() {
    	Log.i("ftp2", "destroy service");
		// Undoes the registrations made in onStartCommand. The call-state listener is removed only
		// if tManager was set.
		unregisterReceiver(smsReceiver);
		if (tManager != null) {
			tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		
		is_text = false;
		if( thx != null){
			thx.stopThx();
		}
		super.onDestroy();
	}
	
	BroadcastReceiver smsReceiver= new BroadcastReceiver() {
	    @Override                                
	    public void onReceive(Context context, Intent intent) {
	    	// Every listed result, success or failure, shows a toast and then runs checkMessage,
	    	// so the call is placed whether or not the SMS went through. Any other result code is
	    	// ignored here and leaves the 10 s timer to place the call.
	    	switch (getResultCode()) 
	    	{ 
	           case Activity.RESULT_OK: 
	        	   Toast.makeText(EmergencyService.this, getResources().getString(R.string.EMERGENCY_TEXT_SEND), Toast.LENGTH_SHORT).show();
	        	   checkMessage();
	        	   break; 
	           case SmsManager.RESULT_ERROR_GENERIC_FAILURE: 
	        	   Toast.makeText(EmergencyService.this, getResources().getString(R.string.FAIL_SEND_SMS), Toast.LENGTH_SHORT).show();
	        	   checkMessage();
	        	   break; 
	           case SmsManager.RESULT_ERROR_RADIO_OFF: 
	        	   Toast.makeText(EmergencyService.this, getResources().getString(R.string.FAIL_SEND_SMS), Toast.LENGTH_SHORT).show();
	        	   checkMessage();
	        	   break; 
	           case SmsManager.RESULT_ERROR_NULL_PDU: 
	        	   Toast.makeText(EmergencyService.this, getResources().getString(R.string.FAIL_SEND_SMS), Toast.LENGTH_SHORT).show();
	        	   checkMessage();
	        	   break; 
	           case SmsManager.RESULT_ERROR_NO_SERVICE: 
	        	   Toast.makeText(EmergencyService.this, getResources().getString(R.string.FAIL_SEND_SMS), Toast.LENGTH_SHORT).show();
	        	   checkMessage();
	        	   break; 
	    	}
	    }
	};
	
	/**
	 * Static so EmergencySetupActivity can read it without binding. It is set true when a negative
	 * state stops the service and cleared by the setup screen.
	 */
	public static boolean is_emergency_crash = false;
}
