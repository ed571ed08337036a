package com.tordetec.nguard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.ListView;

import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.liveviewer.DeviceActivity;
import com.tordetec.nguard.liveviewer.SelectedDeviceInfor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** What the device jobs' tests share: the device's card folder, the app's start-up, the phone on the device's Wi-Fi. */
public final class DeviceTestSupport {
	private DeviceTestSupport() {}

	/** the device's memory card (NGUARD_DEVICE_DIR), emptied */
	public static File emptyCard() throws IOException {
		// NGUARD_DEVICE_DIR must be set: when it is missing, getenv gives null and the File
		// constructor throws NullPointerException.
		File card = new File(System.getenv("NGUARD_DEVICE_DIR"));
		if (card.exists())
			try (Stream<java.nio.file.Path> paths = Files.walk(card.toPath())) {
				// Reverse order puts each path before its parent, so every folder is already empty
				// when it is deleted. The card folder itself goes too, and mkdirs below makes it
				// again.
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		card.mkdirs();
		return card;
	}

	/** the folder as a memory card in the phone: a removable mounted volume, as SDCardReader.findStorage finds it */
	public static void insertCard(File card, String description) {
		// Each call adds another volume, and earlier ones stay.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("card", card, description, Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
	}

	/** a file on the device's card (or any folder) holding the given bytes */
	public static File put(File root, String path, byte[] data) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/** a recording named yyyyMMdd_HHmmss_XX.avi in its blackbox/YY/MM/DD/HH/ folder */
	public static File recording(File card, String name, int size) throws IOException {
		// For "20241005_101502_XX.avi" the folder is blackbox/24/10/05/10/. A name shorter than 11
		// characters throws StringIndexOutOfBoundsException.
		return put(card, "blackbox/" + name.substring(2, 4) + "/" + name.substring(4, 6) + "/" + name.substring(6, 8) + "/"
				+ name.substring(9, 11) + "/" + name, bytes(name, size));
	}

	/**
	 * Gives bytes that follow from the seed, so equal sizes with different names give different
	 * contents. For seed "ab" and size 3 the bytes are 97, 99, 99. Values past 127 wrap in the
	 * cast, and an empty seed with a size above 0 divides by zero.
	 */
	public static byte[] bytes(String seed, int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (seed.charAt(i % seed.length()) + i);
		return data;
	}

	/** the app's start-up as MenuList does it (save folder, native libraries), with the device at 127.0.0.1 */
	public static Context startApp() {
		Context context = RuntimeEnvironment.getApplication();
		SetupXMLManager setup = new SetupXMLManager(context);
		setup.saveDeviceIP("127.0.0.1");
		// The save folder has to exist before the screens write into it.
		new File(setup.loadSavePath()).mkdirs();
		new RtspLibManager(context).loadRtspLib();
		return context;
	}

	/** the phone joined to the device's access point */
	public static void onDeviceWiFi(String ssid) {
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setLinkSpeed(54);
		shadowOf(wifi).setConnectionInfo(info);
		// The screens read the selected device from this static, and it outlives the test.
		SelectedDeviceInfor.device = ssid;
	}

	/** a camera stored in the device list (the DEVICE table) */
	public static void saveDevice(String name, String password) {
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		// The name is passed as both of the first two arguments.
		db.deviceInsert(name, name, 5445, "admin", password, 4);
		db.close();
	}

	/** the device list, opened by the menu's search button */
	public static ActivityController<DeviceActivity> deviceList() {
		ActivityController<MenuList> menu = Robolectric.buildActivity(MenuList.class).setup();
		menu.get().findViewById(R.id.btn_main_search).performClick();
		Intent search = shadowOf(menu.get()).getNextStartedActivity();
		// The menu is torn down once its intent is taken, and the list is built from that intent
		// so it gets the extras the menu set.
		menu.pause().stop().destroy();
		return Robolectric.buildActivity(DeviceActivity.class, search).setup();
	}

	/** stores the camera, taps it in the device list and the given entry of its remote menu; gives the screen started */
	public static Intent fromRemoteMenu(String device, int entry) {
		saveDevice(device, "12345678");
		ActivityController<DeviceActivity> devices = deviceList();
		// Row 0 is the saved camera only when the device list held nothing before saveDevice.
		shadowOf((ListView) devices.get().findViewById(R.id.list)).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		// Runs the work the click posted, so the started screen is there to read.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(devices.get()).getNextStartedActivity();
		devices.pause().stop().destroy();
		return started;
	}

	/** runs the main looper until the condition holds (background threads post to it) */
	public static void await(String what, BooleanSupplier condition) {
		// Waits at most 20 s of real time. Each round sleeps 50 ms so background threads can get
		// on, then moves the looper 50 ms.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupted wait fails the test.
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** the message of the latest dialog, or null when the latest dialog is no alert */
	public static String latestMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An alert without a message gives the text "null", not null.
		return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}
}
