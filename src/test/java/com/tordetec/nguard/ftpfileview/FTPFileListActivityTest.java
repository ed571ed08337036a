/*
 * Tests the screen that lists, filters, sorts and downloads the recordings on a camera's memory
 * card, and the FTP link underneath it. Each test fills a card directory with files and may serve
 * it through a local FTP server on port 21. It then drives either the activity through Robolectric
 * or a bare ThxFTP link, waiting on background work with await. Static selections and the card are
 * reset after every test, so the tests do not depend on their order.
 */
package com.tordetec.nguard.ftpfileview;

import static com.tordetec.nguard.DeviceTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetec.nguard.DeviceTestSupport;
import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.device.DeviceFtpServer;
import com.tordetec.nguard.liveviewer.SelectedDeviceInfor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FTPFileListActivityTest {
	/**
	 * Card directory that the server serves; each test starts with it emptied.
	 */
	private File card;
	/**
	 * Stays null in tests that need no answering device, which tearDown relies on.
	 */
	private DeviceFtpServer ftp;
	/**
	 * Set only by the tests that build the activity, so tearDown closes it only for those.
	 */
	private ActivityController<FTPFileListActivity> controller;

	@Before
	public void setUp() throws Exception {
		card = DeviceTestSupport.emptyCard();
		DeviceTestSupport.startApp();
	}

	@After
	public void tearDown() throws Exception {
		// The activity goes through pause, stop and destroy before the server stops.
		if (controller != null)
			controller.pause().stop().destroy();
		if (ftp != null)
			ftp.stop();
		// Statics would otherwise carry the last test's device into the next one.
		FTPFileListActivity.title_device = null;
		SelectedDeviceInfor.device = "";
		DeviceTestSupport.emptyCard(); // leave the device's card as other tests expect it
	}

	/**
	 * Reads file names by inflating each row from the adapter with no recycled view, so it works
	 * on a list that Robolectric never lays out.
	 */
	private static List<String> shown(FTPFileListActivity activity) {
		ListView list = activity.findViewById(R.id.list_play);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.file_name)).getText().toString());
		return names;
	}

	@Test
	public void listsFiltersAndDownloadsTheDevicesRecordings() throws Exception {
		// Four files are put on the card, but only the three .avi recordings are expected in the
		// list; notes.txt must be left out.
		DeviceTestSupport.recording(card, "20241005_101502_DN.avi", 3000);
		File shock = DeviceTestSupport.recording(card, "20241006_080000_DS.avi", 70000);
		DeviceTestSupport.recording(card, "20241004_235959_PM.avi", 1000);
		DeviceTestSupport.put(card, "blackbox/24/10/05/10/notes.txt", new byte[10]);
		ftp = new DeviceFtpServer(card, 21);
		DeviceTestSupport.onDeviceWiFi("H40-0001");

		// The remote menu's Wi-Fi search button, pressed for this device, must start this
		// activity; the same intent then builds it.
		Intent started = DeviceTestSupport.fromRemoteMenu("H40-0001", R.id.btn_wifi_search);
		assertEquals(FTPFileListActivity.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildActivity(FTPFileListActivity.class, started).setup();
		FTPFileListActivity activity = controller.get();
		// The list fills in from the link's thread, so the test polls until three rows appear
		// rather than checking once.
		await("the device's list", () -> shown(activity).size() == 3);
		assertTrue(shown(activity).containsAll(List.of("20241005_101502_DN.avi", "20241006_080000_DS.avi", "20241004_235959_PM.avi")));

		activity.findViewById(R.id.btn_driving).performClick();
		// Row order is not asserted here, so the names go through a TreeSet and are compared in
		// name order.
		assertEquals(List.of("20241005_101502_DN.avi", "20241006_080000_DS.avi"), new ArrayList<>(new java.util.TreeSet<>(shown(activity))));
		shadowOf(activity).clickMenuItem(1); // sort
		// The first sort click puts the later-stamped name first (20241006 before 20241005); the
		// second click restores ascending order.
		assertEquals(List.of("20241006_080000_DS.avi", "20241005_101502_DN.avi"), shown(activity));
		shadowOf(activity).clickMenuItem(1);
		assertEquals(List.of("20241005_101502_DN.avi", "20241006_080000_DS.avi"), shown(activity));

		ListView list = activity.findViewById(R.id.list_play);
		// After the second sort the list is ascending, so position 1 is 20241006_080000_DS.avi,
		// the file checked after the download.
		list.performItemClick(null, 1, 1);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.DOWN_QUESTION), shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The download runs in the background; a started ACTION_VIEW intent marks its end.
		await("the video to open", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		File saved = new File(new SetupXMLManager(activity).loadSavePath(), "20241006_080000_DS.avi");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(saved.getAbsolutePath(), view.getData().getPath());
		// The saved copy must match the card file byte for byte.
		assertArrayEquals(Files.readAllBytes(shock.toPath()), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void theLinkGoesOnAfterAnErrorListsEachFileOnceAndReportsAFailedDownload() throws Exception {
		File gone = DeviceTestSupport.recording(card, "20241005_101502_DN.avi", 3000);
		DeviceTestSupport.recording(card, "20241006_080000_DS.avi", 3000);
		// Callbacks arrive on the link's thread, so the list must tolerate writes from there while
		// the test thread reads it.
		List<String> events = new CopyOnWriteArrayList<>();
		ThxFTP link = new ThxFTP(RuntimeEnvironment.getApplication());
		link.setFTPCallback(new ThxFTP.onFTPCallback() {
			public void onConnected(boolean is_connected, int cmd) { events.add("connected"); }
			public void onListAllFiles(ArrayList<String> ret) { events.add("files " + ret.size()); }
			public void onErrorMsg(String error) { events.add("error"); }
			// Only the final progress event and failures are recorded, so intermediate progress
			// does not change the event count that the awaits depend on.
			public void onDownloding(int progress, boolean is_complete) { if (progress < 0 || is_complete) events.add("down " + progress); }
			public void onDownIni(boolean result) {}
		});
		link.start();
		link.setCMD(ThxFTP.FTP_CONNECT); // the device is not up yet
		// With no server yet the first connect must produce exactly one error, and the link must
		// keep taking commands afterwards.
		await("the error", () -> events.size() == 1);
		ftp = new DeviceFtpServer(card, 21);
		link.setCMD(ThxFTP.FTP_CONNECT);
		link.setCMD(ThxFTP.FTP_GET_ALLFILE);
		link.setCMD(ThxFTP.FTP_GET_ALLFILE);
		// Two list requests in a row must each report the same 2 files, not a growing list.
		await("two lists", () -> events.size() == 4);
		assertEquals(List.of("error", "connected", "files 2", "files 2"), events);

		// These fields give the link the folder and file for its next commands.
		link.current_path = "/blackbox/24/10/05/10";
		link.down_file_name = gone.getName();
		link.setCMD(ThxFTP.FTP_CHANGE_LIST);
		link.setCMD(ThxFTP.FTP_GET_ALLFILE);
		// The folder change and its listing are expected to add one event between them, the
		// folder's list.
		await("the folder's list", () -> events.size() == 5);
		assertTrue(gone.delete()); // the device records over it before the download starts
		link.setCMD(ThxFTP.FTP_DOWN);
		await("the download's end", () -> events.size() == 6);
		link.stop();
		// A failed download is reported as progress -1.
		assertEquals("down -1", events.get(5));
	}

	@Test
	public void aDeviceThatDoesNotAnswerShowsTheConnectionError() {
		// Built without an intent and without a server, so the connection attempt is refused.
		controller = Robolectric.buildActivity(FTPFileListActivity.class).setup();
		FTPFileListActivity activity = controller.get();
		// ProgressDialog is an AlertDialog subclass, so it is excluded to wait for the real error
		// dialog.
		await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals("Connection refused", shadowOf(error).getMessage().toString());
		assertEquals(0, shown(activity).size());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog button's work is posted, so the looper runs before the activity is checked as
		// finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
