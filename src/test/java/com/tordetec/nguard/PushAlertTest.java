/*
 * Drives push handling from broadcast to alert. push sends a receive broadcast to the app's
 * receiver, which starts GCMIntentService. runGcmService runs that service on its worker looper.
 * shownAlert opens the started ShowMessageActivity and reads its dialog. Tests cover which pushes
 * raise an alert, the text built from the camera name and events, registration storage and boot
 * behaviour. Static fields the service sets are cleared after each test.
 */
package com.tordetec.nguard;

import static com.tordetec.nguard.DeviceTestSupport.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.tordetec.nguard.backgroundservice.pushService;
import com.tordetec.nguard.c2dm.PushXMLManager;
import com.tordetec.nguard.c2dm.ShowMessageActivity;
import com.tordetec.nguard.emergency.EmergencyXMLManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created on the first handed-on intent and reused for the rest of the test, so later pushes
	 * reach the same running service.
	 */
	private ServiceController<GCMIntentService> gcm;

	@Before
	public void setUp() {
		new RtspLibManager(app).loadRtspLib();
		// push sends the receive broadcast from the app itself, so the app is first given the
		// sender's permission.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		DBHandler db = new DBHandler(app);
		// A push is matched to a camera by the MAC saved here, not by its name or address.
		db.deviceInsert("FRONT_CAM", "127.0.0.1", 21, "admin", "1234", 2);
		db.updateMac("FRONT_CAM", "001122334455");
		db.deviceInsert("REAR_CAM", "127.0.0.2", 21, "admin", "1234", 2);
		db.updateMac("REAR_CAM", "66778899AABB");
		db.close();
		new PushXMLManager(app).setPushEnable(true);
	}

	@After
	public void tearDown() {
		// gcm stays null when no intent ever reached the service.
		if (gcm != null)
			gcm.destroy();
		GCMIntentService.app_is_run = false;
		GCMIntentService.pushDeviceName = "";
		GCMIntentService.event_info_msg = "";
		ShowMessageActivity.pushDialog = null;
	}

	/** hands the broadcasts the GCM stand-in's receiver got on to the app's GCMIntentService and waits till it is done */
	private void runGcmService() throws Exception {
		// Lets the receiver run so it can queue the service start.
		ShadowLooper.idleMainLooper();
		Intent work;
		// Drains every queued service start; each one must be GCMIntentService.
		while ((work = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(GCMIntentService.class.getName(), work.getComponent().getClassName());
			if (gcm == null)
				gcm = Robolectric.buildService(GCMIntentService.class).create();
			// startCommand only hands the intent over; IntentService queues it on its worker
			// looper instead of handling it at once.
			gcm.withIntent(work).startCommand(0, 1);
			// That looper is a private field, so it is read by reflection and idled, which runs
			// onHandleIntent before the test goes on.
			Field f = IntentService.class.getDeclaredField("mServiceLooper");
			f.setAccessible(true);
			shadowOf((Looper) f.get(gcm.get())).idle();
		}
	}

	private void push(String msg) throws Exception {
		// Package and category both name the app, so only its own receiver gets the message.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("msg", msg);
		app.sendBroadcast(intent);
		runGcmService();
	}

	private String shownAlert() {
		// Throws on a null intent when nothing was started, so call it only where an alert is
		// expected.
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowMessageActivity.class.getName(), shown.getComponent().getClassName());
		ActivityController<ShowMessageActivity> c = Robolectric.buildActivity(ShowMessageActivity.class, shown).setup();
		// Null when the latest dialog is not an alert.
		String text = latestMessage();
		c.pause().stop().destroy();
		return text;
	}

	@Test
	public void aPushForAKnownCameraShowsWhatWasDetected() throws Exception {
		// The D field equals FRONT_CAM's saved MAC; the expected text joins the event names with a
		// comma and ends with the detected phrase.
		push("P:1$D:001122334455$T:20241005101502$M:1$S:1*");
		assertEquals("[FRONT_CAM] " + app.getString(R.string.MOTION) + "," + app.getString(R.string.SENSOR) + " "
				+ app.getString(R.string.IS_DETECTED), shownAlert());
		// The pushed camera's stored row is kept as well, here checked by its address.
		assertEquals("127.0.0.1", GCMIntentService.pushDeviceInfo.ip);
	}

	@Test
	public void noAlertWhenPushIsOffTheDeviceListIsOpenOrTheMessageIsMalformed() throws Exception {
		// Four pushes that must not alert: push off, app_is_run set, no closing asterisk, and a
		// MAC that matches no camera.
		new PushXMLManager(app).setPushEnable(false);
		push("P:1$D:001122334455$T:20241005101502$M:1*");
		new PushXMLManager(app).setPushEnable(true);
		GCMIntentService.app_is_run = true;
		push("P:1$D:001122334455$T:20241005101502$M:1*");
		GCMIntentService.app_is_run = false;
		push("P:1$D:001122334455$T:20241005101502$M:1");
		push("P:1$D:FFFFFFFFFFFF$T:20241005101502$M:1*");
		// One check covers all four, since any alert would have queued an activity start.
		assertNull(shadowOf(app).getNextStartedActivity());

		// the same running service still reads each new message
		push("P:1$D:66778899AABB$T:20241005101502$V:2*");
		assertEquals("[REAR_CAM] " + app.getString(R.string.VIDEOLOSS) + " " + app.getString(R.string.IS_DETECTED), shownAlert());
	}

	@Test
	public void aCameraAddedAfterTheListIsClearedOrCreatedAgainIsFoundByItsPush() throws Exception {
		DBHandler db = new DBHandler(app);
		// Dropping and recreating the table must still leave a list that pushes can be matched
		// against.
		db.deleteTable();
		db.createTable();
		assertTrue(db.deviceInsert("SIDE_CAM", "127.0.0.3", 21, "admin", "1234", 2) > 0);
		// The test expects updateMac to return 0 here, yet the push below still finds the camera
		// by this MAC.
		assertEquals(0, db.updateMac("SIDE_CAM", "A1B2C3D4E5F6"));
		db.close();
		push("P:1$D:A1B2C3D4E5F6$T:20241005101502$V:2*");
		assertEquals("[SIDE_CAM] " + app.getString(R.string.VIDEOLOSS) + " " + app.getString(R.string.IS_DETECTED), shownAlert());
	}

	@Test
	public void registeringKeepsTheRegistrationIdAndUnregisteringClearsIt() throws Exception {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// Registration runs through the same receiver and service path, so runGcmService completes
		// it.
		service.registerGcm(app, true);
		runGcmService();
		String id = new PushXMLManager(app).getPushDeviceID();
		// The stored id must be non-empty and equal to the one GCMRegistrar keeps.
		assertFalse(id.isEmpty());
		assertEquals(GCMRegistrar.getRegistrationId(app), id);

		service.registerGcm(app, false);
		runGcmService();
		// Unregistering stores an empty string, not null.
		assertEquals("", new PushXMLManager(app).getPushDeviceID());
	}

	@Test
	public void bootStartsThePushServiceOnlyWhenAlarmsAreOnAndSwitchesEmergencyMonitoringOff() {
		new EmergencyXMLManager(app).saveEmergencyOn(true);
		// pushAlram in the pre preferences is the switch that boot reads.
		app.getSharedPreferences("pre", Context.MODE_PRIVATE).edit().putInt("pushAlram", 1).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// Reading the start also removes it from the queue, so the later null check sees only what
		// the second boot does.
		assertEquals(pushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The first boot also turns emergency monitoring off.
		assertFalse(new EmergencyXMLManager(app).loadEmergencyOn());

		app.getSharedPreferences("pre", Context.MODE_PRIVATE).edit().putInt("pushAlram", 0).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
