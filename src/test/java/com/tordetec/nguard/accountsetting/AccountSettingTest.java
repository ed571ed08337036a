/*
 * Robolectric tests drive the settings screen AccountSetting through the screens it starts.
 * SavePath and PathDefault change the save folder and set it back. The memory-card setup entry
 * opens the card's setup screen. The firmware download reads setup files from a folder inserted as
 * the phone's memory card and fetches update files from a local FirmwareWebServer. Each started
 * screen is built from the intent AccountSetting recorded, so it gets the same extras as a real
 * launch. After each test the static AccountSetting.deviceModel is cleared and any web server a
 * test made is stopped.
 */
package com.tordetec.nguard.accountsetting;

import static com.tordetec.nguard.DeviceTestSupport.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tordetec.nguard.DeviceTestSupport;
import com.tordetec.nguard.R;
import com.tordetec.nguard.device.FirmwareWebServer;
import com.tordetec.nguard.sdsetup.OptionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {
	/**
	 * Root of external storage under Robolectric. The default save folder is its nGuard subfolder,
	 * as the first test checks.
	 */
	private final String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
	private FirmwareWebServer server;

	@After
	public void resetStatics() {
		// deviceModel is static, so a model set by one test would otherwise carry into the next.
		AccountSetting.deviceModel = null;
		if (server != null)
			server.stop();
	}

	/**
	 * Taps the edit-path row and checks that it asked for SavePath. It then builds SavePath from
	 * that same intent.
	 */
	private SavePath openSavePath(ActivityController<AccountSetting> settings) {
		settings.get().findViewById(R.id.layout_editpath).performClick();
		Intent intent = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(SavePath.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SavePath.class, intent).setup().get();
	}

	/**
	 * Types a folder name and presses OK. A blank or unusable name leaves the screen open, as the
	 * second test shows.
	 */
	private static void confirm(SavePath screen, String folder) {
		((EditText) screen.findViewById(R.id.savePathedit)).setText(folder);
		screen.findViewById(R.id.okbutton).performClick();
	}

	@Test
	public void changesTheSaveFolderAndSetsItBackToTheDefault() {
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class).setup();
		TextView shown = settings.get().findViewById(R.id.save_path_change);
		// Before any change, the shown folder is the default, ext + "/nGuard".
		assertEquals(ext + "/nGuard", shown.getText().toString());

		SavePath savePath = openSavePath(settings);
		// SavePath shows the fixed parent and the editable name apart: ext + "/" as text and
		// nGuard in the field.
		assertEquals(ext + "/", ((TextView) savePath.findViewById(R.id.savePathtxt)).getText().toString());
		assertEquals("nGuard", ((EditText) savePath.findViewById(R.id.savePathedit)).getText().toString());
		confirm(savePath, "Trips");
		assertTrue(savePath.isFinishing());
		assertEquals("The save folder was changed.", ShadowToast.getTextOfLatestToast());
		// Confirming "Trips" creates the folder and stores its full path, so ext + "/Trips" is
		// both on disk and in SetupXMLManager.
		assertTrue(new File(ext, "Trips").isDirectory());
		assertEquals(ext + "/Trips", new SetupXMLManager(settings.get()).loadSavePath());
		// The shown path is read again after a pause and resume, the point at which the screen
		// shows the new folder.
		settings.pause().resume();
		assertEquals(ext + "/Trips", shown.getText().toString());

		// The default-path row opens PathDefault, which shows ext + "/nGuard" and restores it when
		// OK is pressed.
		settings.get().findViewById(R.id.layout_defaultpath).performClick();
		PathDefault pathDefault = Robolectric.buildActivity(PathDefault.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		assertEquals(ext + "/nGuard", ((TextView) pathDefault.findViewById(R.id.defaulpath)).getText().toString());
		pathDefault.findViewById(R.id.okbutton).performClick();
		assertTrue(pathDefault.isFinishing());
		settings.pause().resume();
		assertEquals(ext + "/nGuard", shown.getText().toString());
		settings.pause().stop().destroy();
	}

	@Test
	public void refusesAnEmptyNameAndAFolderThatCannotBeMade() throws Exception {
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class).setup();
		SavePath savePath = openSavePath(settings);
		// A name of only spaces gets the same message as a folder that cannot be made, and the
		// screen stays open.
		confirm(savePath, "  ");
		assertFalse(savePath.isFinishing());
		assertEquals("The folder could not be made.", ShadowToast.getTextOfLatestToast());

		// The parent is made first so createNewFile can put a plain file named taken there. Making
		// a folder of that name then fails.
		new File(ext).mkdirs();
		assertTrue(new File(ext, "taken").createNewFile());
		confirm(savePath, "taken");
		assertFalse(savePath.isFinishing());
		assertEquals("The folder could not be made.", ShadowToast.getTextOfLatestToast());
		// Neither refused name reached the stored setting, which is still the default.
		assertEquals(ext + "/nGuard", new SetupXMLManager(savePath).loadSavePath());
		settings.pause().stop().destroy();
	}

	@Test
	public void cardSetupAgainWithTheCardTakenOutAsksForIt() throws Exception {
		File card = new File(ext, "card");
		new File(card, "setup").mkdirs();
		// The card holds setup/setup.ini, and with it the memory-card setup entry opens
		// OptionActivity.
		Files.writeString(new File(card, "setup/setup.ini").toPath(), "[SYSTEM]\nVERSION = 1001234\n");
		StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		DeviceTestSupport.insertCard(card, "SD card");
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class).setup();
		settings.get().findViewById(R.id.sdcard_setup).performClick();
		assertEquals(OptionActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());

		// Clearing the shadow StorageManager's volume list takes the card out. The same tap then
		// starts nothing and asks for the card.
		shadowOf(storage).resetStorageVolumeList();
		settings.get().findViewById(R.id.sdcard_setup).performClick();
		assertEquals(null, shadowOf(settings.get()).getNextStartedActivity());
		assertEquals("Insert the camera's memory card.", latestMessage());
		settings.pause().stop().destroy();
	}

	/** the settings screen with the folder as the memory card in the phone, its firmware download tapped */
	private static ActivityController<AccountSetting> firmwareDown(File card) {
		DeviceTestSupport.insertCard(card, "SD card");
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class).setup();
		settings.get().findViewById(R.id.firmware_down).performClick();
		return settings;
	}

	/** an Albatross mini card (in ext/folder) and the server's two firmware files with their .txt files */
	private File albaMini(String folder, byte[] firmware, boolean sized) throws Exception {
		// put returns the written file, so two getParentFile calls step from
		// Setup/albatrossmini.ini up to the card folder.
		File card = DeviceTestSupport.put(new File(ext, folder), "Setup/albatrossmini.ini", "[SYSTEM]\n".getBytes()).getParentFile().getParentFile();
		File web = new File(ext, "web");
		// Both firmware parts get a .bin under fw/ and a .txt with a version, an optional size
		// line and the download path, each line ended by CRLF. When sized is false, the size line
		// is left out.
		for (String name : new String[] {"MD7200P_Boot", "MD7200P"}) {
			DeviceTestSupport.put(web, "fw/" + name + ".bin", firmware);
			DeviceTestSupport.put(web, "update/firmware/albatross_mini/" + name + ".txt", ("version=1.0\r\n" + (sized ? "size=" + firmware.length
					+ "\r\n" : "") + "path=http://www.update-server.example/fw/" + name + ".bin\r\n").getBytes());
		}
		// The server serves the web folder on port 80. It is kept in the field so resetStatics
		// stops it.
		server = new FirmwareWebServer(web, 80);
		return card;
	}

	/** OK on the download question: gives the download's progress dialog, shown as Android's showDialog shows it
	 * (Robolectric's asks only onCreateDialog(int), and this screen answers the (int, Bundle) form) */
	private static ProgressDialog confirmDownload(AccountSetting activity) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the click's work reach showDialog, and Robolectric records
		// the dialog id.
		ShadowLooper.idleMainLooper();
		int id = shadowOf(activity).getLastShownDialogId();
		// The dialog is created with a null Bundle, then prepared and shown by hand so the test
		// can read it and tap it.
		ProgressDialog progress = (ProgressDialog) activity.onCreateDialog(id, null);
		activity.onPrepareDialog(id, progress, null);
		progress.show();
		return progress;
	}

	@Test
	public void firmwareDownloadWithACardWithoutSetupFilesAsksForTheCamerasCard() {
		File card = new File(ext, "bare");
		// mkdirs must succeed, so the card folder exists but holds no setup files.
		assertTrue(card.mkdirs());
		ActivityController<AccountSetting> settings = firmwareDown(card);
		assertEquals("Insert the camera's memory card.", latestMessage());
		settings.pause().stop().destroy();
	}

	@Test
	public void firmwareDownloadWithAnUpdateTextWithoutAVersionSaysItFailed() throws Exception {
		File card = new File(ext, "ng");
		DeviceTestSupport.put(card, "setup/setup.ini", "[SYSTEM]\nVERSION = 1001234\nMODEL = NG-400HW\n".getBytes());
		File web = new File(ext, "web");
		// This update.txt has a path and a size but no version line.
		DeviceTestSupport.put(web, "update/firmware/visioneye_quattro_eng/update.txt", "path=http://www.update-server.example/fw/H40.bin\nsize=100\n".getBytes());
		server = new FirmwareWebServer(web, 80);
		ActivityController<AccountSetting> settings = firmwareDown(card);
		// A missing version is reported with the REG_STATUS_TIME_OUT text, and no update.txt is
		// left on the card.
		assertEquals(settings.get().getString(R.string.REG_STATUS_TIME_OUT), latestMessage());
		assertFalse(new File(card, "update.txt").exists());
		settings.pause().stop().destroy();
	}

	@Test
	public void albatrossFirmwareWithoutASizeIsNotWrittenToTheCard() throws Exception {
		// A 3000-byte firmware is served with no size line in its .txt files.
		File card = albaMini("nosize", new byte[3000], false);
		ActivityController<AccountSetting> settings = firmwareDown(card);
		confirmDownload(settings.get());
		Thread.sleep(4000); // a download starts a second after its files were looked up
		ShadowLooper.idleMainLooper();
		// Even with time for the download to start, the boot file never reaches the card.
		assertFalse(new File(card, "MD7200P_Boot.bin").exists());
		settings.pause().stop().destroy();
	}

	@Test
	public void cancelDuringAStalledAlbatrossDownloadAnswersAtOnceAndRemovesTheFile() throws Exception {
		File card = albaMini("stall", DeviceTestSupport.bytes("firmware", 40000), true);
		// The boot file's transfer is held by stallOnce, so the download is still running when
		// cancel is tapped.
		server.stallOnce("/fw/MD7200P_Boot.bin", 30);
		ActivityController<AccountSetting> settings = firmwareDown(card);
		ProgressDialog progress = confirmDownload(settings.get());
		File boot = new File(card, "MD7200P_Boot.bin");
		// Waiting for the first bytes on the card makes sure the cancel hits a download in
		// progress.
		DeviceTestSupport.await("the download", () -> boot.length() > 0);
		long tapped = System.currentTimeMillis();
		// The progress dialog's positive button is its cancel.
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		long took = System.currentTimeMillis() - tapped;
		// The cancel must return within 10 seconds despite the held transfer. It closes the dialog
		// and deletes the partial boot file.
		assertTrue("the cancel took " + took + " ms", took < 10000);
		assertFalse(progress.isShowing());
		assertFalse(boot.exists());
		settings.pause().stop().destroy();
	}
}
