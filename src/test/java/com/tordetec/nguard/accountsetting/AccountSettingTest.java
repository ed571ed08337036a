package com.tordetec.nguard.accountsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tordetec.nguard.DeviceTestSupport;
import com.tordetec.nguard.R;
import com.tordetec.nguard.sdsetup.OptionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {
	private final String ext = Environment.getExternalStorageDirectory().getAbsolutePath();

	@After
	public void resetStatics() {
		AccountSetting.deviceModel = null;
	}

	private SavePath openSavePath(ActivityController<AccountSetting> settings) {
		settings.get().findViewById(R.id.layout_editpath).performClick();
		Intent intent = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(SavePath.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SavePath.class, intent).setup().get();
	}

	private static void confirm(SavePath screen, String folder) {
		((EditText) screen.findViewById(R.id.savePathedit)).setText(folder);
		screen.findViewById(R.id.okbutton).performClick();
	}

	@Test
	public void changesTheSaveFolderAndSetsItBackToTheDefault() {
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class).setup();
		TextView shown = settings.get().findViewById(R.id.save_path_change);
		assertEquals(ext + "/nGuard", shown.getText().toString());

		SavePath savePath = openSavePath(settings);
		assertEquals(ext + "/", ((TextView) savePath.findViewById(R.id.savePathtxt)).getText().toString());
		assertEquals("nGuard", ((EditText) savePath.findViewById(R.id.savePathedit)).getText().toString());
		confirm(savePath, "Trips");
		assertTrue(savePath.isFinishing());
		assertEquals("The save folder was changed.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(ext, "Trips").isDirectory());
		assertEquals(ext + "/Trips", new SetupXMLManager(settings.get()).loadSavePath());
		settings.pause().resume();
		assertEquals(ext + "/Trips", shown.getText().toString());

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
		confirm(savePath, "  ");
		assertFalse(savePath.isFinishing());
		assertEquals("The folder could not be made.", ShadowToast.getTextOfLatestToast());

		new File(ext).mkdirs();
		assertTrue(new File(ext, "taken").createNewFile());
		confirm(savePath, "taken");
		assertFalse(savePath.isFinishing());
		assertEquals("The folder could not be made.", ShadowToast.getTextOfLatestToast());
		assertEquals(ext + "/nGuard", new SetupXMLManager(savePath).loadSavePath());
		settings.pause().stop().destroy();
	}

	@Test
	public void cardSetupAgainWithTheCardTakenOutAsksForIt() throws Exception {
		File card = new File(ext, "card");
		new File(card, "setup").mkdirs();
		Files.writeString(new File(card, "setup/setup.ini").toPath(), "[SYSTEM]\nVERSION = 1001234\n");
		StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		DeviceTestSupport.insertCard(card, "SD card");
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class).setup();
		settings.get().findViewById(R.id.sdcard_setup).performClick();
		assertEquals(OptionActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());

		shadowOf(storage).resetStorageVolumeList();
		settings.get().findViewById(R.id.sdcard_setup).performClick();
		assertEquals(null, shadowOf(settings.get()).getNextStartedActivity());
		assertEquals("Insert the camera's memory card.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		settings.pause().stop().destroy();
	}
}
