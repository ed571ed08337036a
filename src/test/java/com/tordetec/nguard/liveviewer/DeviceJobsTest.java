/*
 * Tests the device list's camera jobs through Robolectric: adding a camera picked from a Wi-Fi
 * scan, deleting cameras one at a time or several at once, changing a camera's Wi-Fi password and
 * formatting its card. Every test starts on a fake phone that is connected to H40-0001's Wi-Fi,
 * with that camera's card emptied. Results are checked in three places: the rows the lists show,
 * the rows stored in the database, and the Wi-Fi networks saved on the phone. For password and
 * format jobs the test also checks the files on the card that the camera serves.
 */
package com.tordetec.nguard.liveviewer;

import static com.tordetec.nguard.DeviceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetec.nguard.DBHandler;
import com.tordetec.nguard.DeviceTestSupport;
import com.tordetec.nguard.R;
import com.tordetec.nguard.ftpfileview.WiFiScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The camera jobs of the device list: add over Wi-Fi, delete, change the Wi-Fi password, format the memory card. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	private Context ctx;
	private File card;
	private WifiManager wifi;
	/**
	 * Device list controller; tests that open it set this field so tearDown can close it.
	 */
	private ActivityController<DeviceActivity> devices;

	@Before
	public void setUp() throws Exception {
		card = DeviceTestSupport.emptyCard();
		ctx = DeviceTestSupport.startApp();
		wifi = ctx.getSystemService(WifiManager.class);
		DeviceTestSupport.onDeviceWiFi("H40-0001");
	}

	@After
	public void tearDown() throws Exception {
		if (devices != null)
			devices.pause().stop().destroy();
		SelectedDeviceInfor.device = "";
		DeviceTestSupport.emptyCard(); // leave the device's card as other tests expect it
	}

	/**
	 * Lists use either plain string items or inflated rows, so each item is read as a string when
	 * it is one and otherwise from the row's textrow view.
	 */
	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			names.add(row instanceof String ? (String) row : ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textrow)).getText().toString());
		}
		return names;
	}

	/**
	 * Joins columns 0 and 4 of each stored device; the assertions show these as name and password,
	 * such as "H40-0001:abcd1234".
	 */
	private List<String> stored() {
		DBHandler db = DBHandler.open(ctx);
		Cursor c = db.getAllDeviceInfo();
		List<String> names = new ArrayList<>();
		while (c.moveToNext())
			names.add(c.getString(0) + ":" + c.getString(4));
		c.close();
		db.close();
		return names;
	}

	private List<String> savedNetworks() {
		List<String> names = new ArrayList<>();
		// SSIDs are saved inside quotes, as the quoted names added in
		// deletesCamerasButNotOneWithPushOn show, so the quotes are stripped before comparing.
		for (WifiConfiguration c : wifi.getConfiguredNetworks())
			names.add(c.SSID.replace("\"", ""));
		return names;
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Button handlers may post work to the main thread, so the looper runs before the caller
		// checks anything.
		ShadowLooper.idleMainLooper();
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * A scan entry with only its SSID set, which is all the scan screen is expected to read.
	 */
	private static ScanResult ap(String ssid) {
		ScanResult ap = new ScanResult();
		ap.SSID = ssid;
		return ap;
	}

	private void longPress(ListView list, int pos) {
		// Calls the long-click listener directly with a freshly inflated row, passing the position
		// as the id too.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
	}

	private void addFromScan(DeviceActivity list, String ssid, String password) {
		// The scan screen is built from the intent the device list just started, so a device list
		// action must have started it first.
		ActivityController<WiFiScanActivity> scan = Robolectric.buildActivity(WiFiScanActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		// Two of the three access points do not look like cameras; the assertions below expect
		// only the given ssid to be listed.
		shadowOf(wifi).setScanResults(List.of(ap("HomeAP"), ap(ssid), ap("NG-0077")));
		// Menu item 1 is clicked before the results broadcast, so the screen is expected to be
		// listening when the results arrive.
		shadowOf(scan.get()).clickMenuItem(1);
		ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
		ListView aps = scan.get().findViewById(R.id.list_wifi);
		assertEquals(List.of(ssid), List.of(((TextView) aps.getAdapter().getView(0, null, aps).findViewById(R.id.tv_ssid)).getText().toString()));
		assertEquals(1, aps.getAdapter().getCount());
		// Tapping the one row opens the password dialog, which must name the chosen network.
		shadowOf(aps).performItemClick(0);
		Dialog pwd = ShadowDialog.getLatestDialog();
		assertEquals(ssid, ((TextView) pwd.findViewById(R.id.tv_wifi)).getText().toString());
		((EditText) pwd.findViewById(R.id.edit_wifi_pwd)).setText(password);
		pwd.findViewById(R.id.okbutton).performClick();
		ShadowLooper.idleMainLooper();
		// The scan screen is closed here so that each call starts a new one.
		scan.pause().stop().destroy();
	}

	@Test
	public void addsACameraFoundOverWiFiAndRefusesItTwice() {
		devices = DeviceTestSupport.deviceList();
		DeviceActivity list = devices.get();
		// With no stored camera the device list opens with the add_device question; its neutral
		// button leads to the scan screen.
		assertEquals(ctx.getString(R.string.add_device), latestMessage());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		addFromScan(list, "H40-0001", "abcd1234");
		assertEquals(ctx.getString(R.string.DEVICE_ADD_SUCCESS), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("H40-0001:abcd1234"), stored());
		// The list is expected to reload on resume, so pause and resume make the new camera show.
		devices.pause().resume();
		assertEquals(List.of("H40-0001"), rows(list.findViewById(R.id.list)));

		shadowOf(list).clickMenuItem(1); // ADD
		// A second add of the same name, even with another password, must be refused and leave the
		// stored password as "abcd1234".
		addFromScan(list, "H40-0001", "other123");
		assertEquals(ctx.getString(R.string.DEVICE_NAME_EXIST), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("H40-0001:abcd1234"), stored());

		wifi.setWifiEnabled(false);
		ReflectionHelpers.setField(shadowOf(wifi), "wifiModifiable", false);	// the radio stays off: the connection fails
		// With the radio off and unmodifiable, joining H40-0002 cannot succeed, so the add must
		// fail without storing anything.
		shadowOf(list).clickMenuItem(1);
		addFromScan(list, "H40-0002", "abcd1234");
		assertEquals(ctx.getString(R.string.WIFI_CONNECT_FAIL), latestMessage());
		assertEquals(List.of("H40-0001:abcd1234"), stored());
	}

	/** a phone that refuses the app its scan results (a permission the user took back) */
	@Implements(WifiManager.class)
	public static class NoScanResults extends ShadowWifiManager {
		/**
		 * Static because Robolectric creates the shadow instance; the test sets it directly on the
		 * class.
		 */
		static boolean refused;

		@Implementation
		protected List<ScanResult> getScanResults() {
			if (refused)
				throw new SecurityException("no scan results for this app");
			// When not refused it behaves like the normal shadow, so the scan can start.
			return super.getScanResults();
		}
	}

	@Test
	@Config(shadows = NoScanResults.class)
	public void aScanWhoseResultsCannotBeReadEndsTheSearch() {
		devices = DeviceTestSupport.deviceList();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		ActivityController<WiFiScanActivity> scan = Robolectric.buildActivity(WiFiScanActivity.class, shadowOf(devices.get()).getNextStartedActivity()).setup();
		shadowOf(wifi).setScanResults(List.of(ap("H40-0001")));
		shadowOf(scan.get()).clickMenuItem(1);
		// Refusal starts only after the scan began, so only the read that follows the results
		// broadcast throws.
		NoScanResults.refused = true;
		ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		try {
			ShadowLooper.idleMainLooper();
		} finally {
			// Reset in finally so a failing idle cannot leave other tests without scan results.
			NoScanResults.refused = false;
		}
		// The search ends: the latest dialog is closed and the list stays empty.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ListView) scan.get().findViewById(R.id.list_wifi)).getAdapter().getCount());
		scan.pause().stop().destroy();
	}

	@Test
	public void deletesCamerasButNotOneWithPushOn() {
		// Each camera gets a database row and a saved phone network, so deletion can be checked in
		// both places.
		for (String name : new String[] { "H40-0001", "H40-0002", "H40-0003", "H40-0004" }) {
			DeviceTestSupport.saveDevice(name, "12345678");
			WifiConfiguration net = new WifiConfiguration();
			net.SSID = "\"" + name + "\"";
			wifi.addNetwork(net);
		}
		DBHandler db = DBHandler.open(ctx);
		// Push is turned on for the last camera only; the test expects deletion to spare it.
		db.updatePush("H40-0004", 1);
		db.close();
		devices = DeviceTestSupport.deviceList();
		ListView list = devices.get().findViewById(R.id.list);
		longPress(list, 0);
		assertEquals(ctx.getString(R.string.CHOICE), latestMessage());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE); // DELETE
		// The single delete removes H40-0001 from the list, the database and the saved networks.
		assertEquals(List.of("H40-0002", "H40-0003", "H40-0004"), rows(list));
		assertEquals(List.of("H40-0002:12345678", "H40-0003:12345678", "H40-0004:12345678"), stored());
		assertEquals(List.of("H40-0002", "H40-0003", "H40-0004"), savedNetworks());

		// Menu item 3 opens the multiple-delete screen with the three remaining cameras.
		shadowOf(devices.get()).clickMenuItem(3); // DELETE
		Intent started = shadowOf(devices.get()).getNextStartedActivity();
		assertEquals(DeviceDelete.class.getName(), started.getComponent().getClassName());
		ActivityController<DeviceDelete> delete = Robolectric.buildActivity(DeviceDelete.class, started).setup();
		ListView checks = delete.get().findViewById(R.id.listdelete);
		assertEquals(List.of("H40-0002", "H40-0003", "H40-0004"), rows(checks));
		// Positions 0 and 2 check H40-0002 and H40-0004; the second has push on.
		checks.setItemChecked(0, true);
		checks.setItemChecked(2, true);
		delete.get().findViewById(R.id.btn_delete).performClick();
		assertEquals(ctx.getString(R.string.DELETE_QUESTION), latestMessage());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		// Because one checked camera has push on, a failure message is shown, yet H40-0002 is
		// still removed and H40-0004 is kept in all three places.
		assertEquals(ctx.getString(R.string.DELETE_FAIL_MSG), latestMessage());
		assertEquals(List.of("H40-0003", "H40-0004"), rows(checks));
		assertEquals(List.of("H40-0003:12345678", "H40-0004:12345678"), stored());
		assertEquals(List.of("H40-0003", "H40-0004"), savedNetworks());
		delete.pause().stop().destroy();
	}

	@Test
	public void changesTheCamerasWiFiPasswordAfterTheChecks() throws Exception {
		// The camera's card gets a setup file before the edit dialog opens.
		DeviceTestSupport.put(card, "setup/setup.ini", "[SYSTEM]\nVERSION = 1001234\n".getBytes());
		DeviceTestSupport.saveDevice("H40-0001", "12345678");
		devices = DeviceTestSupport.deviceList();
		ListView list = devices.get().findViewById(R.id.list);
		longPress(list, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL); // EDIT
		Dialog edit = ShadowDialog.getLatestDialog();
		// Each row is current password, new password, confirmation and the expected message; null
		// marks the row that must succeed.
		String[][] tries = { { "wrong", "abcdefgh", "abcdefgh", ctx.getString(R.string.CURRENT_PASS_FAIL) },
				{ "12345678", "abc", "abc", ctx.getString(R.string.CHANGE_PASS_8) },
				{ "12345678", "abcdefgh", "abcdefgx", ctx.getString(R.string.NEW_PASS_INPUT_ERR4) },
				{ "12345678", "abcdefgh", "abcdefgh", null } };
		for (String[] t : tries) {
			((EditText) edit.findViewById(R.id.edit_wifi_current)).setText(t[0]);
			((EditText) edit.findViewById(R.id.edit_wifi_modify)).setText(t[1]);
			((EditText) edit.findViewById(R.id.edit_wifi_confirm)).setText(t[2]);
			edit.findViewById(R.id.okbtn).performClick();
			ShadowLooper.idleMainLooper();
			// Each failing row must show its message and leave the stored password unchanged,
			// checked in order: wrong current password, a 3-character new one, then a confirmation
			// that differs in its last letter.
			if (t[3] != null) {
				assertEquals(t[3], latestMessage());
				assertEquals(List.of("H40-0001:12345678"), stored());
			}
		}
		// The camera answers in the background, so the test waits for the success toast.
		await("the device's answer", () -> ctx.getString(R.string.CHANGE_PASS_SUCCESS).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("H40-0001:abcdefgh"), stored());
		// The camera side must hold the new password followed by a newline in setup/wifi_password.
		assertEquals("abcdefgh\n", new String(Files.readAllBytes(new File(card, "setup/wifi_password").toPath())));
		assertFalse(edit.isShowing());
	}

	@Test
	public void formatsTheCamerasMemoryCard() throws Exception {
		DeviceTestSupport.recording(card, "20241005_101502_DN.avi", 100);
		DeviceTestSupport.recording(card, "20241006_080000_PS.avi", 100);
		DeviceTestSupport.saveDevice("H40-0001", "12345678");
		devices = DeviceTestSupport.deviceList();
		// Tapping the stored camera opens its dialog, which holds the format button.
		shadowOf((ListView) devices.get().findViewById(R.id.list)).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_wifi_format).performClick();
		assertEquals(ctx.getString(R.string.FORMAT_QUESTION), latestMessage());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Formatting runs in the background; the first toast marks its end.
		await("the format", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ctx.getString(R.string.REMOTE_SD_FORMAT_SUCCESS), ShadowToast.getTextOfLatestToast());
		// Both recordings are gone and the blackbox folder is left empty.
		assertEquals(0, new File(card, "blackbox").list().length);
	}
}
