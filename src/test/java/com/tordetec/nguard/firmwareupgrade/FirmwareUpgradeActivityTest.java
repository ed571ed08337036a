/*
 * Robolectric tests run FirmwareUpgradeActivity against two local servers. An FTP server exposes
 * the device's card, whose setup.ini gives the installed version. A web server holds update.txt
 * and the firmware file. The activity is opened from the device's remote menu while the phone is
 * on the device's Wi-Fi. It compares the two versions, downloads the newer firmware into the save
 * folder and puts it on the card. Servers start before each test and stop after it, and the
 * activity is destroyed and the card emptied again.
 */
package com.tordetec.nguard.firmwareupgrade;

import static com.tordetec.nguard.DeviceTestSupport.await;
import static com.tordetec.nguard.DeviceTestSupport.latestMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.tordetec.nguard.DeviceTestSupport;
import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.device.DeviceFtpServer;
import com.tordetec.nguard.device.FirmwareWebServer;
import com.tordetec.nguard.liveviewer.SelectedDeviceInfor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * card is the device's storage served over FTP, and web is the folder the web server serves.
	 */
	private File card, web;
	private DeviceFtpServer ftp;
	private FirmwareWebServer server;
	private ActivityController<FirmwareUpgradeActivity> controller;

	@Before
	public void setUp() throws Exception {
		card = DeviceTestSupport.emptyCard();
		// VERSION 1010500 shows as v1.01, the installed version every test compares against.
		DeviceTestSupport.put(card, "setup/setup.ini", "[SYSTEM]\nVERSION = 1010500\nBUZZER = ON\n[CH1]\nAUDIO = ON\n".getBytes());
		web = tmp.newFolder("web");
		DeviceTestSupport.startApp();
		DeviceTestSupport.onDeviceWiFi("H40-0001");
		// FTP listens on port 21 and HTTP on port 80.
		ftp = new DeviceFtpServer(card, 21);
		server = new FirmwareWebServer(web, 80);
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null)
			controller.pause().stop().destroy();
		ftp.stop();
		server.stop();
		SelectedDeviceInfor.device = "";
		DeviceTestSupport.emptyCard(); // leave the device's card as other tests expect it
	}

	private FirmwareUpgradeActivity open(String version, byte[] firmware) throws Exception {
		// The firmware goes under fw/, and update.txt gives its version, its path and its size in
		// bytes.
		DeviceTestSupport.put(web, "fw/H40_" + version + ".bin", firmware);
		FirmwareUpgradeActivity activity = start("version=" + version
				+ "\npath=http://www.update-server.example/fw/H40_" + version + ".bin\nsize=" + firmware.length + "\n");
		TextView message = activity.findViewById(R.id.tv_firmware_message);
		// The versions arrive in the background, so the test waits until the message has text.
		await("the versions", () -> message.getText().length() > 0);
		assertEquals("v1.01", ((TextView) activity.findViewById(R.id.tv_firmware_oldversion)).getText().toString());
		return activity;
	}

	private FirmwareUpgradeActivity start(String updateText) throws Exception {
		DeviceTestSupport.put(web, "update/firmware/visioneye_quattro_eng/update.txt", updateText.getBytes());
		// fromRemoteMenu taps the firmware-upgrade button for device H40-0001 and returns the
		// intent that was started.
		Intent started = DeviceTestSupport.fromRemoteMenu("H40-0001", R.id.btn_wifi_firmup);
		assertEquals(FirmwareUpgradeActivity.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildActivity(FirmwareUpgradeActivity.class, started).setup();
		return controller.get();
	}

	@Test
	public void downloadsANewerFirmwareAndUploadsItToTheDevice() throws Exception {
		byte[] firmware = DeviceTestSupport.bytes("firmware", 50000);
		FirmwareUpgradeActivity activity = open("1020500", firmware);
		Button down = activity.findViewById(R.id.btn_firmware_down);
		// 1020500 is newer than 1010500, so the screen offers the upgrade and enables the download
		// button.
		assertEquals(activity.getString(R.string.DO_UPGRADE), ((TextView) activity.findViewById(R.id.tv_firmware_message)).getText().toString());
		assertTrue(down.isEnabled());
		// The setup.ini fetched to read the installed version is not left in the save folder.
		assertFalse("the setup file read from the device is not left behind", new File(new SetupXMLManager(activity).loadSavePath(), "setup.ini").exists());

		down.performClick();
		await("the upgrade", () -> activity.getString(R.string.UPDATE_OK).equals(ShadowToast.getTextOfLatestToast()));
		// The same bytes end up both in the save folder and on the device's card.
		assertArrayEquals(firmware, Files.readAllBytes(new File(new SetupXMLManager(activity).loadSavePath(), "H40_1020500.bin").toPath()));
		assertArrayEquals(firmware, Files.readAllBytes(new File(card, "H40_1020500.bin").toPath()));
		// After the upload the new version counts as installed, and the button is disabled.
		assertEquals(activity.getString(R.string.ALREADY_UPGRADE), ((TextView) activity.findViewById(R.id.tv_firmware_message)).getText().toString());
		assertFalse(down.isEnabled());
	}

	@Test
	public void anEqualVersionIsAlreadyUpToDate() throws Exception {
		// An equal version offers nothing and puts nothing on the card.
		FirmwareUpgradeActivity activity = open("1010500", new byte[100]);
		assertEquals(activity.getString(R.string.ALREADY_UPGRADE), ((TextView) activity.findViewById(R.id.tv_firmware_message)).getText().toString());
		assertFalse(activity.findViewById(R.id.btn_firmware_down).isEnabled());
		assertFalse(new File(card, "H40_1010500.bin").exists());
	}

	@Test
	public void anUpgradeThatFailedCanBeTriedAgain() throws Exception {
		byte[] firmware = DeviceTestSupport.bytes("firmware", 50000);
		FirmwareUpgradeActivity activity = open("1020500", firmware);
		Button down = activity.findViewById(R.id.btn_firmware_down);
		File stored = new File(card, "H40_1020500.bin");
		// A directory with the firmware's name on the card makes the upload fail.
		assertTrue("the device cannot store the file", stored.mkdir());
		down.performClick();
		await("the failed upgrade", () -> activity.getString(R.string.UPDATE_FAIL).equals(ShadowToast.getTextOfLatestToast()));
		// After a failure the button is enabled again. Removing the directory lets the second
		// attempt succeed.
		assertTrue(down.isEnabled());

		assertTrue(stored.delete());
		down.performClick();
		await("the upgrade", () -> activity.getString(R.string.UPDATE_OK).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(firmware, Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void anUpdateTextWithoutAVersionSaysTheVersionCouldNotBeRead() throws Exception {
		FirmwareUpgradeActivity activity = start("path=http://www.update-server.example/fw/H40.bin\nsize=100\n");
		await("the answer", () -> activity.getString(R.string.FAIL_VERSION).equals(latestMessage()));
		// Without a version, the download button stays disabled.
		assertFalse(activity.findViewById(R.id.btn_firmware_down).isEnabled());
	}

	@Test
	public void anUpdateTextWhoseReadTimesOutIsFetchedAgain() throws Exception {
		// The first request for update.txt is stalled, and open still gets both versions because
		// the text is fetched again.
		server.stallOnce("/update/firmware/visioneye_quattro_eng/update.txt", 5);
		FirmwareUpgradeActivity activity = open("1020500", new byte[100]);
		assertEquals(activity.getString(R.string.DO_UPGRADE), ((TextView) activity.findViewById(R.id.tv_firmware_message)).getText().toString());
		// 1020500 shows as v1.02.
		assertEquals("v1.02", ((TextView) activity.findViewById(R.id.tv_firmware_newversion)).getText().toString());
	}

	@Test
	public void aFirmwareDownloadThatStallsFails() throws Exception {
		FirmwareUpgradeActivity activity = open("1020500", DeviceTestSupport.bytes("firmware", 50000));
		// With the firmware transfer stalled, the screen reports FAIL_DOWN and leaves no partial
		// file in the save folder.
		server.stallOnce("/fw/H40_1020500.bin", 60);
		activity.findViewById(R.id.btn_firmware_down).performClick();
		await("the failed download", () -> activity.getString(R.string.FAIL_DOWN).equals(latestMessage()));
		assertFalse(new File(new SetupXMLManager(activity).loadSavePath(), "H40_1020500.bin").exists());
	}
}
