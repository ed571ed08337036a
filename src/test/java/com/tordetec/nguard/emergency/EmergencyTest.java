/*
 * Robolectric tests cover emergency monitoring for a camera reached over Wi-Fi. They set it up
 * through the device list and EmergencySetupActivity, and they run EmergencyService against a
 * g-sensor file in the folder named by NGUARD_DEVICE_DIR. Settings pass through
 * EmergencyXMLManager's SharedPreferences, which the set-up screens, the service and the tests all
 * read. A shock above the saved level sends an SMS to the stored number and then places a call.
 * Losing the camera's Wi-Fi or folder stops the service and switches monitoring off. Tests wait by
 * polling while running the main looper.
 */
package com.tordetec.nguard.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.tordetec.nguard.DBHandler;
import com.tordetec.nguard.GCMIntentService;
import com.tordetec.nguard.R;
import com.tordetec.nguard.RtspLibManager;
import com.tordetec.nguard.liveviewer.DeviceActivity;
import com.tordetec.nguard.liveviewer.SelectedDeviceInfor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
	/**
	 * The camera's SSID and the device name saved for monitoring. The device-list row for the
	 * camera is stored under it.
	 */
	private static final String CAM = "NGUARD_CAM";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * NGUARD_DEVICE_DIR must be set, because new File(null) throws NullPointerException when the
	 * class is instantiated.
	 */
	private final File device = new File(System.getenv("NGUARD_DEVICE_DIR"));
	private ServiceController<EmergencyService> service;
	private ServiceThread watcher;

	@Before
	public void setUp() {
		new RtspLibManager(app).loadRtspLib();
		// Every test begins on the camera's Wi-Fi with no SMS recorded from an earlier test.
		onWifi(CAM);
		sms().clearLastSentTextMessageParams();
	}

	@After
	public void tearDown() throws Exception {
		// The service is destroyed first, then its thread gets up to 3 seconds to end before the
		// next test.
		if (service != null) {
			service.destroy();
			if (watcher != null)
				watcher.join(3000);
		}
		// Deleting the g-sensor file and resetting the three statics leaves the next test no shock
		// data and no flags set.
		new File(device, "gsensor").delete();
		EmergencyService.is_emergency_crash = false;
		SelectedDeviceInfor.device = "";
		GCMIntentService.app_is_run = false;
	}

	private void onWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Android reports a named network's SSID in double quotes, so the shadow is given it
		// quoted.
		shadowOf(info).setSSID("\"" + ssid + "\"");
		shadowOf(info).setLinkSpeed(54);
		app.getSystemService(WifiManager.class).setWifiEnabled(true);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(EmergencyXMLManager.SHARED_XML_NAME, Context.MODE_PRIVATE);
	}

	/** taps an entry of the set-up screen, then types into and confirms the screen it opens */
	private static void enter(Activity setup, int entry, Class<? extends Activity> screen, int ok, Object... fieldAndText) {
		setup.findViewById(entry).performClick();
		Intent next = shadowOf(setup).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, next).setup();
		for (int i = 0; i < fieldAndText.length; i += 2)
			((EditText) c.get().findViewById((Integer) fieldAndText[i])).setText((String) fieldAndText[i + 1]);
		// The shock screen's seek bar is set to 0, which the first test expects to be stored as
		// shock_info 1.
		if (screen == ShockSetupActivity.class)
			((SeekBar) c.get().findViewById(R.id.sk_shock)).setProgress(0);
		((Button) c.get().findViewById(ok)).performClick();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	private static void switchOnSays(Activity setup, int message) {
		// With a required value missing, the switch shows an alert, leaves the check box off and
		// starts no service.
		setup.findViewById(R.id.emergencysetup_alarm).performClick();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(setup.getString(message), shadowOf(alert).getMessage().toString());
		alert.dismiss();
		assertFalse(((CheckBox) setup.findViewById(R.id.pre_start_check)).isChecked());
		assertNull(shadowOf(setup).getNextStartedService());
	}

	@Test
	public void setUpSavesTheDriverAndNumbersAndSwitchesMonitoringOnAndOff() {
		// device list -> the camera -> emergency, once the phone is on its Wi-Fi
		DBHandler db = DBHandler.open(app);
		db.deviceInsert(CAM, "192.168.254.1", 5445, "admin", "12345678", 2);
		db.close();
		ActivityController<DeviceActivity> devices = Robolectric.buildActivity(DeviceActivity.class,
				new Intent(app, DeviceActivity.class).putExtra("FTP_List", true)).setup();
		// Tapping the first row opens the device dialog. After its emergency button is tapped,
		// idling the main looper lets the set-up screen start before it is looked for.
		shadowOf((ListView) devices.get().findViewById(R.id.list)).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_wifi_emergency).performClick();
		ShadowLooper.idleMainLooper();
		Intent opened = shadowOf(devices.get()).getNextStartedActivity();
		assertEquals(EmergencySetupActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<EmergencySetupActivity> c = Robolectric.buildActivity(EmergencySetupActivity.class, opened).setup();
		EmergencySetupActivity setup = c.get();
		// The switch checks the text number first, then the car number, then the name. Each enter
		// fills one in, and the next missing one is reported.
		switchOnSays(setup, R.string.BLANK_NUMBER);
		enter(setup, R.id.emergencysetup_text_message, TextMessageSetupActivity.class, R.id.btn_textmessage, R.id.edit_number1, "01012345678");
		switchOnSays(setup, R.string.BLANK_CAR);
		enter(setup, R.id.emergencysetup_car_info, UserInfoActivity.class, R.id.btn_usserinfo, R.id.edt_car_number, "12GA3456");
		switchOnSays(setup, R.string.BLANK_NAME);
		enter(setup, R.id.emergencysetup_car_info, UserInfoActivity.class, R.id.btn_usserinfo, R.id.edt_user_name, "Hong Gildong");
		// The call number and the shock level are entered last, once the switch no longer refuses.
		enter(setup, R.id.emergencysetup_call, EmergencyCallActivity.class, R.id.btn_emergency_call, R.id.edt_phone_number, "112");
		enter(setup, R.id.emergencysetup_shock_info, ShockSetupActivity.class, R.id.btn_shock);

		// Each screen saved its value into the shared preferences under the keys checked here.
		SharedPreferences p = prefs();
		assertEquals("01012345678", p.getString("TEXT_PHONE1", null));
		assertEquals("12GA3456", p.getString("car_number", null));
		assertEquals("Hong Gildong", p.getString("user_name", null));
		assertEquals("112", p.getString("CALL_PHONE", null));
		assertEquals(1, p.getInt("shock_info", 0));

		// With everything filled in, the switch ticks the box, starts EmergencyService and stores
		// CAM as the device.
		setup.findViewById(R.id.emergencysetup_alarm).performClick();
		assertTrue(((CheckBox) setup.findViewById(R.id.pre_start_check)).isChecked());
		assertEquals(EmergencyService.class.getName(), shadowOf(setup).getNextStartedService().getComponent().getClassName());
		assertTrue(p.getBoolean("EMERGENCY_ONOFF", false));
		assertEquals(CAM, p.getString("device_name", null));

		// A second tap switches monitoring off, stops the service and clears EMERGENCY_ONOFF.
		setup.findViewById(R.id.emergencysetup_alarm).performClick();
		assertFalse(((CheckBox) setup.findViewById(R.id.pre_start_check)).isChecked());
		assertEquals(EmergencyService.class.getName(), shadowOf(setup).getNextStoppedService().getComponent().getClassName());
		assertFalse(p.getBoolean("EMERGENCY_ONOFF", true));
		c.pause().stop().destroy();
		devices.pause().stop(); // its onDestroy unregisters a scan receiver it only registers when scanning
	}

	/** monitoring switched on for the camera with the given shock level and g-sensor lines on the device's card */
	private EmergencyService monitor(int shockLevel, String gsensor) throws IOException {
		// The saved values match what the set-up screens store, with CAM as the device and
		// monitoring on.
		EmergencyXMLManager xml = new EmergencyXMLManager(app);
		xml.saveDevice(CAM);
		xml.saveCarNumber("12GA3456");
		xml.saveUserName("Hong Gildong");
		xml.saveTextNumber1("01012345678");
		xml.saveCallNumber("112");
		xml.saveShockInfo(shockLevel);
		xml.saveEmergencyOn(true);
		device.mkdirs();
		Files.writeString(new File(device, "gsensor").toPath(), gsensor);
		// startCommand(0, 1) runs onStartCommand with no flags and start id 1. Its thread thx is
		// kept so tearDown can join it.
		service = Robolectric.buildService(EmergencyService.class).create().startCommand(0, 1);
		watcher = service.get().thx;
		return service.get();
	}

	private static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms until done holds or the time runs out, running the main looper
		// between polls so posted work and broadcasts are handled. The last check is returned, so
		// false means the condition never held.
		long end = System.currentTimeMillis() + millis;
		boolean ok;
		while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return ok;
	}

	private static ShadowSmsManager sms() {
		// The shadow of the default SmsManager records the last text sent.
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void aShockAboveTheLevelTextsTheNumberThenCallsOnceSent() throws Exception {
		// At level 1, the jump from 10 to 410 in the first value of the last line counts as a
		// shock.
		monitor(1, "10 20 1000\n10 20 1000\n410 20 1000\n");
		assertTrue(waitFor(8000, () -> sms().getLastSentTextMessageParams() != null));
		ShadowSmsManager.TextSmsParams text = sms().getLastSentTextMessageParams();
		assertEquals("01012345678", text.getDestinationAddress());
		assertTrue(text.getText().contains("Hong Gildong") && text.getText().contains("12GA3456")
				&& text.getText().contains(app.getString(R.string.SEND_TEXT)));
		// No call is placed before the SMS is reported sent.
		assertNull(shadowOf(app).getNextStartedActivity());

		// the radio reports the SMS sent
		Intent sent = shadowOf(text.getSentIntent()).getSavedIntent();
		// Sending the saved intent as an ordered broadcast with RESULT_OK reports the SMS as sent.
		app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.EMERGENCY_TEXT_SEND), ShadowToast.getTextOfLatestToast());
		Intent[] call = new Intent[1];
		// The call comes after the sent report, not at once, so it is polled for.
		assertTrue(waitFor(5000, () -> (call[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_CALL, call[0].getAction());
		assertEquals("tel:112", call[0].getDataString());
		// The service keeps running after it raises an alert.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	/** a phone whose SMS service throws on the stored number */
	@Implements(SmsManager.class)
	public static class RefusingSms extends ShadowSmsManager {
		@Implementation
		protected void sendTextMessage(String to, String center, String text, PendingIntent sent, PendingIntent delivered) {
			throw new IllegalArgumentException("Invalid destinationAddress");
		}
	}

	@Test
	@Config(shadows = RefusingSms.class)
	public void aTextThePhoneCannotSendStillCalls() throws Exception {
		// Even when sending the text throws, the call to 112 is still made.
		monitor(1, "10 20 1000\n10 20 1000\n410 20 1000\n");
		Intent[] call = new Intent[1];
		assertTrue(waitFor(8000, () -> (call[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals("tel:112", call[0].getDataString());
	}

	@Test
	public void aJumpBelowTheLevelSendsNothingAndAnUnreportedTextStillCallsAfterTenSeconds() throws Exception {
		// level 5 lets 450 pass: a jump of 400 is no shock
		monitor(5, "10 20 1000\n10 20 1000\n410 20 1000\n");
		// Nothing is sent within 3.5 seconds and the service is still running. It is then
		// destroyed and its thread joined before monitoring starts again.
		assertFalse(waitFor(3500, () -> sms().getLastSentTextMessageParams() != null));
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		watcher.join(3000);

		sms().clearLastSentTextMessageParams();
		// At level 4, the jump from 1000 to 1500 in the third value counts as a shock.
		monitor(4, "10 20 1000\n10 20 1000\n10 20 1500\n");
		assertTrue(waitFor(8000, () -> sms().getLastSentTextMessageParams() != null));
		// With no sent report there is no call yet. Advancing the main looper 10 seconds brings
		// the call.
		assertNull(shadowOf(app).getNextStartedActivity());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("tel:112", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void losingTheDeviceStopsTheServiceAndSwitchesTheSetUpOff() throws Exception {
		// the phone joins another access point
		monitor(3, "10 20 1000\n");
		ActivityController<EmergencySetupActivity> c = Robolectric.buildActivity(EmergencySetupActivity.class).setup();
		assertTrue(((CheckBox) c.get().findViewById(R.id.pre_start_check)).isChecked());
		// Joining OTHER_AP makes the service stop itself and clear EMERGENCY_ONOFF.
		onWifi("OTHER_AP");
		assertTrue(waitFor(5000, () -> shadowOf(service.get()).isStoppedBySelf()));
		assertFalse(prefs().getBoolean("EMERGENCY_ONOFF", true));
		// One second of main looper time lets the open set-up screen untick its check box.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(((CheckBox) c.get().findViewById(R.id.pre_start_check)).isChecked());
		c.pause().stop().destroy();
		// The stopped service is still destroyed and its thread joined before monitoring starts
		// again.
		service.destroy();
		watcher.join(3000);

		// the device itself goes away
		onWifi(CAM);
		monitor(3, "10 20 1000\n");
		// Renaming the device folder takes the g-sensor data away. The finally block renames it
		// back for the other tests.
		File gone = new File(device.getPath() + ".gone");
		assertTrue(device.renameTo(gone));
		try {
			assertTrue(waitFor(5000, () -> shadowOf(service.get()).isStoppedBySelf()));
			assertFalse(prefs().getBoolean("EMERGENCY_ONOFF", true));
			// Losing the folder stops monitoring without sending any SMS.
			assertNull(sms().getLastSentTextMessageParams());
		} finally {
			gone.renameTo(device);
		}
	}
}
