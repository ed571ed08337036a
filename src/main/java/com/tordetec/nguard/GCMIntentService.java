/*
 * Receives GCM push messages and turns each into an on-screen alert. onMessage drops messages
 * while app_is_run is set or push is disabled in PushXMLManager; otherwise showNotification parses
 * the message, maps its MAC address to a saved device through DBHandler, builds a list of event
 * names, stores the message, device name and connection details in static fields and starts
 * ShowMessageActivity. Registration results go to the static regStatus and unRegStatus fields, and
 * the registration id is saved through PushXMLManager.
 */
package com.tordetec.nguard;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.tordetec.nguard.c2dm.PushMessageParser;
import com.tordetec.nguard.c2dm.PushXMLManager;
import com.tordetec.nguard.c2dm.ShowMessageActivity;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Always true, so each parsed message from a known device opens ShowMessageActivity.
	 */
	private final boolean DIALOG_MODE = true;
	public NotificationManager nm = null;
	public int msgCount = 0;

	private PushMessageParser pushMsgParser;

	private PushXMLManager pushXmlManager = null;
	private DBHandler dbHandler = null;

	public final static String INTENT_KEY_PUSH_MSG = "PUSH_MSG";
	public final static String INTENT_KEY_DEVICENAME = "DEVICE";

	/**
	 * These statics hold only the latest message; each new one overwrites them just before
	 * ShowMessageActivity starts.
	 */
	public static String event_info_msg = "";
	public static String pushMessage = "";
	public static String pushDeviceName = "";
	public static PushDeviceInfo pushDeviceInfo;

	public final static int REG_STATUS_INIT = 0;// 초기 상태
	public final static int REG_STATUS_OK = 1;// 등록 성공
	public final static int REG_STATUS_ERROR = -1;// 등록시 에러발생
	public final static int REG_STATUS_REJECT = -2;// 푸시서버가 등록을 받아주지 않는 경우
	public final static int REG_STATUS_TIME_OUT = -3;// 타임아웃 발생
	
	/**
	 * While true, onMessage ignores every incoming push.
	 */
	public static boolean app_is_run = false;
	
	public static int regStatus = REG_STATUS_INIT;

	public final static int UNREG_STATUS_INIT = 0;// 초기 상태
	public final static int UNREG_STATUS_OK = 1;// 해제 성공
	public final static int UNREG_STATUS_ERROR = -1;// 해제시 에러발생
	public final static int UNREG_STATUS_TIMEOUT = -3;// 타임아웃 발생

	public static int unRegStatus = UNREG_STATUS_INIT;
	

	public  final static String projectID = "YOUR_GCM_SENDER_ID";
	public  final static String tordetecSenderID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		super(tordetecSenderID);

	}

	/**
	 * 팝업 메시지 띄우기
	 * 
	 * @param cx
	 * @param msg
	 */
	private void showNotification(Context cx, String msg) {
		// Cleared first, so a message rejected below leaves no text from an earlier event.
		event_info_msg = "";
		String notifyMsg = "";
		// One slot per event kind: 0 motion, 1 sensor, 2 alarm, 3 video loss, matching the switch
		// below.
		boolean[] eventType = new boolean[4];
		
		pushDeviceInfo = new PushDeviceInfo();
		// The handler is closed and nulled after a successful lookup, so it is created again here
		// for the next message.
		if (dbHandler == null) {
			dbHandler = new DBHandler(cx);
		}
		pushMsgParser = new PushMessageParser(msg);
		

		int eventParseRes = pushMsgParser.eventParse();

		// A negative eventParse result means the message could not be parsed, and nothing is
		// shown.
		if (eventParseRes < 0) {
			Log.i("push", "[C2DMReciver] Wrong Event.. ");
		} else {
			String DBDeviceName = dbHandler.getDB_DeviceName(pushMsgParser.macAddr);
			// An empty name means the MAC is missing or unknown, and the message is dropped.
			if (!("".equals(DBDeviceName))) {
				if (pushMsgParser.getEventTimeConverter() != 0) {

				} else {
					Log.i("push", "[C2DMReciver] EventTime Covert error.");
					System.currentTimeMillis();
				}

				// 이벤트정보 메시지 작성
				for (int i = 0; i < 4; i++) {
					eventType[i] = pushMsgParser.isEvent(i);

					if (eventType[i]) {
						switch (i) {
						case 0: // Motion Detected
							notifyMsg += cx.getResources().getString(R.string.MOTION);
							notifyMsg += ",";
							break;
						case 1: // SENSOR
							notifyMsg += cx.getResources().getString(R.string.SENSOR);
							notifyMsg += ",";
							break;
						case 2: // ALARM
							notifyMsg += cx.getResources().getString(R.string.ALARM);
							notifyMsg += ",";
							break;
						case 3: // Video Loss
							notifyMsg += cx.getResources().getString(R.string.VIDEOLOSS);
							notifyMsg += ",";
							break;
						default:
							break;
						}
					}
				}

				// Drops the trailing comma: with motion and alarm set, "MOTION,ALARM," becomes
				// "MOTION,ALARM" before the detected text is added. With no event set there is no
				// comma and only that suffix remains.
				int tmpCommaSecPositon = notifyMsg.lastIndexOf(",");

				if (tmpCommaSecPositon != -1) {
					notifyMsg = notifyMsg.substring(0, tmpCommaSecPositon);
				}

				notifyMsg += " " + cx.getResources().getString(R.string.IS_DETECTED);

				cx.getResources().getString(R.string.EVENT_DETECT);

				pushMessage = "";
				pushMessage = msg;

				pushDeviceName = "";
				pushDeviceName = DBDeviceName;

				pushDeviceInfo.deviceName = DBDeviceName;
				// getDeviceInfo returns addr, port, site_id, site_pw, ch in that order, hence
				// indexes 0-3; ch is not copied.
				Cursor cu = dbHandler.getDeviceInfo(pushDeviceInfo.deviceName);
				if (cu != null) {
					pushDeviceInfo.ip = cu.getString(0);
					pushDeviceInfo.port = cu.getInt(1);
					pushDeviceInfo.id = cu.getString(2);
					pushDeviceInfo.pass = cu.getString(3);
					cu.close();
				}

				if (dbHandler != null) {
					dbHandler.close();
					dbHandler = null;
				}

				if (DIALOG_MODE) {

					GCMIntentService.event_info_msg = notifyMsg;
					Intent it = new Intent(cx, ShowMessageActivity.class);
					// A service context has no activity task, so starting an activity from it
					// needs FLAG_ACTIVITY_NEW_TASK.
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					cx.startActivity(it);

				}
			} else {
				Log.i("push", "[C2DMReciver] DeviceName is Database not found for mac");
			}
		}

	}

	/**
	 * With reg true, asks the server for an id only when none is stored; an id that exists is
	 * marked OK and saved again. With reg false, unregistration starts and its result comes later
	 * through onUnregistered or onError.
	 */
	public void registerGcm(Context context, boolean reg) {
		// These checks throw when the device or manifest cannot use GCM, and then nothing below
		// runs.
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		Log.i("push", "registration id : " + regId);
		if (reg) {
			if (regId.equals("")) {
				GCMRegistrar.register(context, projectID);
			} else {
				Log.e("push", "regid : " + regId);
				GCMIntentService.regStatus = GCMIntentService.REG_STATUS_OK;
				new PushXMLManager(context).setPushDeviceID(regId);
			}
		} else {
			GCMRegistrar.unregister(context);
			Log.e("push", "regid : " + regId);
		}
	}

	@Override
	protected void onError(Context arg0, String arg1) {
		// Registration and unregistration share this callback, so both statuses are marked as
		// errors.
		regStatus = GCMIntentService.REG_STATUS_ERROR;
		unRegStatus = GCMIntentService.UNREG_STATUS_ERROR;
	}

	@Override
	protected void onMessage(Context cx, Intent intent) {
		if(app_is_run == false){
			//앱 실행중 푸시 메시지 방어 처리

			if (pushXmlManager == null) {
				pushXmlManager = new PushXMLManager(cx);
			}

			if (pushXmlManager.getPushEnable()) {
				// The message text comes from the msg extra of the received intent.
				String c2dm_msg = intent.getExtras().getString("msg");
								
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				showNotification(cx, c2dm_msg);
			}
		} else {
			//앱 실행중 푸시 메시지 방어 처리
			//아무것도 하지 않음
		}
	}

	@Override
	protected void onRegistered(Context cx, String reg_id) {
		Log.e("키를 등록합니다.(GCM INTENTSERVICE)", reg_id);
		new PushXMLManager(cx).setPushDeviceID(reg_id);
		regStatus = GCMIntentService.REG_STATUS_OK;
	}

	@Override
	protected void onUnregistered(Context cx, String arg1) {
		Log.e("키를 제거합니다.(GCM INTENTSERVICE)", "제거되었습니다.");
		new PushXMLManager(cx).setPushDeviceID("");
		unRegStatus = GCMIntentService.UNREG_STATUS_OK;
	}

}
