/*
 * Tests for the setup screens that edit an INI-style setup.ini, either on an inserted card or over
 * Wi-Fi in a device folder. The card path runs from AccountSetting's card-setup entry to
 * OptionActivity and on to one sub-screen per section. Each sub-screen reads its keys, lets the
 * test change controls, and writes the file back when confirmed. The Wi-Fi path sets
 * OptionActivity.is_wifi_setup and works through background steps, so those tests poll with
 * waitFor while idling the main looper. Static fields on AccountSetting, OptionActivity and
 * DateTime, and the files in the device folder, outlive a test, so @After puts them back.
 */
package com.tordetec.nguard.sdsetup;

import static com.tordetec.nguard.DeviceTestSupport.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordetec.nguard.DeviceTestSupport;
import com.tordetec.nguard.R;
import com.tordetec.nguard.RtspLibManager;
import com.tordetec.nguard.accountsetting.AccountSetting;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.util.UsbBroadcast;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OptionActivityTest {
	/**
	 * A full setup file with sections SYSTEM, CH1, CH2, GSENSOR, MOTION, STORAGE and BATTERY.
	 * THRESHOLD appears in both MOTION and BATTERY, so a line check such as "THRESHOLD =HIGH" can
	 * match either section.
	 */
	static final String SETUP_INI = "[SYSTEM]\nVERSION = 1001234\nBUZZER = ON\n[CH1]\nRESOLUTION = 1920x1080\nFRAMERATE = 30\nQUALITY = HIGH\nAUDIO = ON\n"
			+ "[CH2]\nMIRROR = OFF\n[GSENSOR]\nDRIVING_X = 5\nDRIVING_Y = 5\nDRIVING_Z = 5\nPARKING_X = 3\nPARKING_Y = 3\nPARKING_Z = 3\n"
			+ "[MOTION]\nTHRESHOLD = NORMAL\n[STORAGE]\nPARTITION = A\n[BATTERY]\nCUTOFF = ON\nTHRESHOLD = 11.9\nTIMEOUT = 24\n";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Folder named by the NGUARD_DEVICE_DIR environment variable; the Wi-Fi tests write
	 * setup/setup.ini there and read back setup.ini and the clock file.
	 */
	private final File device = new File(System.getenv("NGUARD_DEVICE_DIR"));

	/**
	 * Static state survives from one test to the next, so the model, both OptionActivity flags and
	 * the DateTime offset go back to their start values. The device files are deleted too, so a
	 * test that expects no setup file starts without one.
	 */
	@After
	public void resetStatics() {
		AccountSetting.deviceModel = null;
		OptionActivity.is_wifi_setup = false;
		OptionActivity.is_change = false;
		DateTime.offset = 0;
		new File(device, "setup/setup.ini").delete();
		new File(device, "clock").delete();
	}

	/**
	 * TemporaryFolder.newFolder throws if "card" already exists, so this helper can be used at
	 * most once per test. With withSetup false the card has no setup folder, the case the
	 * missing-file test starts from.
	 */
	private File insert(String description, boolean withSetup) throws Exception {
		File card = tmp.newFolder("card");
		if (withSetup) {
			new File(card, "setup").mkdirs();
			Files.writeString(new File(card, "setup/setup.ini").toPath(), SETUP_INI);
		}
		DeviceTestSupport.insertCard(card, description);
		return card;
	}

	/** Settings -> memory-card setup: the screen it starts */
	private static Intent startFromSettings(ActivityController<AccountSetting> settings) {
		settings.get().findViewById(R.id.sdcard_setup).performClick();
		// Returns null when the click started nothing; the missing-file test relies on that.
		return shadowOf(settings.get()).getNextStartedActivity();
	}

	/** taps a menu entry, which shows its label, and returns what it starts */
	private static Intent tap(Activity from, int item, int label, Class<?> screen) {
		assertEquals(from.getString(label), ((TextView) from.findViewById(item)).getText().toString());
		from.findViewById(item).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The started screen is built with the intent the menu produced, so it sees the same extras
	 * the app would pass.
	 */
	private static <T extends Activity> ActivityController<T> open(Activity from, int item, int label, Class<T> screen) {
		return Robolectric.buildActivity(screen, tap(from, item, label, screen)).setup();
	}

	@Test
	public void editsEachPartOfTheCardsSetup() throws Exception {
		File card = insert("SD card", true);
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class).setup();
		Intent intent = startFromSettings(settings);
		assertEquals(OptionActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<OptionActivity> option = Robolectric.buildActivity(OptionActivity.class, intent).setup();
		OptionActivity activity = option.get();
		// On a card the title reads "Memory card setup"; over Wi-Fi it is "Camera setup".
		assertEquals("Memory card setup", ((TextView) activity.findViewById(R.id.titletextView)).getText().toString());
		assertEquals("Firmware v1.00", ((TextView) activity.findViewById(R.id.info_version)).getText().toString());

		VideoSetup video = open(activity, R.id.setup_video, R.string.VIDEO_SETTING, VideoSetup.class).get();
		// RESOLUTION = 1920x1080 selects the Full HD button, MIRROR = OFF the not-use button, and
		// FRAMERATE = 30 the "30" entry.
		assertEquals(R.id.fullhd_btn, ((RadioGroup) video.findViewById(R.id.resolution_btn)).getCheckedRadioButtonId());
		assertEquals("Full HD", ((RadioButton) video.findViewById(R.id.fullhd_btn)).getText().toString());
		assertEquals("HD", ((RadioButton) video.findViewById(R.id.hd_btn)).getText().toString());
		assertEquals(R.id.mirror_not_use, ((RadioGroup) video.findViewById(R.id.mirror_btn)).getCheckedRadioButtonId());
		assertEquals("30", ((Spinner) video.findViewById(R.id.framerate)).getSelectedItem());
		((RadioGroup) video.findViewById(R.id.resolution_btn)).check(R.id.hd_btn);
		((RadioGroup) video.findViewById(R.id.mirror_btn)).check(R.id.mirror_use);
		((Spinner) video.findViewById(R.id.quality_spin)).setSelection(2);
		// Confirming writes the screen's values and finishes it.
		video.findViewById(R.id.videoConfirmbutton).performClick();
		assertTrue(video.isFinishing());

		AudioSetup audio = open(activity, R.id.setup_audio, R.string.AUDIO_SETTING, AudioSetup.class).get();
		// AUDIO = ON selects the recording-on button.
		assertEquals(R.id.rec_use, ((RadioGroup) audio.findViewById(R.id.voice_rec)).getCheckedRadioButtonId());
		((RadioGroup) audio.findViewById(R.id.buzzer_btn)).check(R.id.buzzer_not_use);
		audio.findViewById(R.id.voiceConfirmbutton).performClick();

		SensorSetup sensor = open(activity, R.id.setup_sensor, R.string.SENSOR, SensorSetup.class).get();
		// The sensor screen shows "5" for the driving values and "Medium" for the MOTION THRESHOLD
		// of NORMAL.
		assertEquals("5", ((TextView) sensor.findViewById(R.id.drive_up_down_txt)).getText().toString());
		assertEquals("Medium", ((TextView) sensor.findViewById(R.id.parking_motion_sensor_txt)).getText().toString());
		((SeekBar) sensor.findViewById(R.id.drive_ud)).setProgress(7);
		((SeekBar) sensor.findViewById(R.id.motion_sensor)).setProgress(3);
		// The drive seek bar moved to 7 and the motion bar to 3 are written as "DRIVING_X =8" and
		// "THRESHOLD =HIGH", as the line check below shows.
		sensor.findViewById(R.id.sensorConfirmbutton).performClick();

		StorageSetup storage = open(activity, R.id.setup_storage, R.string.STORAGE_SETTING, StorageSetup.class).get();
		// PARTITION = A checks button aa; clicking cc must uncheck it, so the buttons act as one
		// group.
		assertTrue(((RadioButton) storage.findViewById(R.id.aa)).isChecked());
		storage.findViewById(R.id.cc).performClick();
		assertFalse(((RadioButton) storage.findViewById(R.id.aa)).isChecked());
		storage.findViewById(R.id.storageConfirmbutton).performClick();

		BlockVoltage battery = open(activity, R.id.setup_blockvoltage, R.string.BLOCK_SETTING, BlockVoltage.class).get();
		// THRESHOLD = 11.9 selects "11.9 V", while the discharge box starts unchecked.
		assertEquals("11.9 V", ((Spinner) battery.findViewById(R.id.block_voltg_spin)).getSelectedItem());
		assertFalse(((CheckBox) battery.findViewById(R.id.dischargecheck)).isChecked());
		((Spinner) battery.findViewById(R.id.block_voltg_spin)).setSelection(3);
		((Spinner) battery.findViewById(R.id.block_time_spin)).setSelection(3);
		// Spinner index 3 on both spinners is written as "THRESHOLD =12.1" and "TIMEOUT =48".
		battery.findViewById(R.id.dischargeConfirmbutton).performClick();

		// Read after all five screens have confirmed, so the file holds each screen's writes.
		List<String> ini = Files.readAllLines(new File(card, "setup/setup.ini").toPath());
		// Each confirmed screen writes back all its keys in "KEY =VALUE" form, including unchanged
		// ones such as FRAMERATE, AUDIO, DRIVING_Y and PARKING_Z. VERSION, which no screen edits,
		// keeps its original "KEY = VALUE" spacing.
		for (String line : new String[] { "RESOLUTION =1280x720", "QUALITY =SUPER", "FRAMERATE =30", "MIRROR =ON", "AUDIO =ON", "BUZZER =OFF",
				"DRIVING_X =8", "DRIVING_Y =5", "PARKING_Z =3", "THRESHOLD =HIGH", "PARTITION =C", "CUTOFF =ON", "THRESHOLD =12.1", "TIMEOUT =48", "VERSION = 1001234" })
			assertTrue(line + " in " + ini, ini.contains(line));

		// On a card setup, back finishes at once, with no save question.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		option.pause().stop().destroy();
		settings.pause().stop().destroy();
	}

	@Test
	public void aMissingFileAnEjectedCardAndAUsbDrive() throws Exception {
		// The card is described as a USB drive and has no setup.ini yet.
		File card = insert("USB drive", false);
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class).setup();
		// Without setup.ini the settings entry starts nothing and shows the insert-card message.
		assertEquals(null, startFromSettings(settings));
		assertEquals("Insert the camera's memory card.", latestMessage());

		new File(card, "setup").mkdirs();
		Files.writeString(new File(card, "setup/setup.ini").toPath(), SETUP_INI);
		// Once the file exists, the same entry starts OptionActivity.
		ActivityController<OptionActivity> option = Robolectric.buildActivity(OptionActivity.class, startFromSettings(settings)).setup();
		OptionActivity activity = option.get();
		ActivityController<AudioSetup> audio = open(activity, R.id.setup_audio, R.string.AUDIO_SETTING, AudioSetup.class);
		// Android hands a receiver the Activity that registered it; Robolectric hands it the base context, so deliver as Android does
		Intent eject = new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card));
		// Only UsbBroadcast receivers that listen for ACTION_MEDIA_EJECT get the intent; the
		// receiver must toast the removal and finish the Activity it is handed.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.getBroadcastReceiver() instanceof UsbBroadcast && w.getIntentFilter().hasAction(eject.getAction()))
				w.getBroadcastReceiver().onReceive(audio.get(), eject);
		assertEquals("The memory card was removed.", ShadowToast.getTextOfLatestToast());
		assertTrue(audio.get().isFinishing());

		// With a USB drive, back does not finish straight away but first shows the safe-removal
		// warning; its neutral button then finishes the screen.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove the USB drive safely before unplugging it.", shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		audio.pause().stop().destroy();
		option.pause().stop().destroy();
		settings.pause().stop().destroy();
	}

	@Test
	public void noCardAShortVersionAndAFourChannelModel() throws Exception {
		// Built without an intent or inserted card, the screen shows the insert-card message.
		ActivityController<OptionActivity> none = Robolectric.buildActivity(OptionActivity.class).setup();
		assertEquals("Insert the camera's memory card.", latestMessage());
		none.pause().stop().destroy();

		// A four-channel model file with a short VERSION and 720x480 in each CH section.
		StringBuilder ini = new StringBuilder("[SYSTEM]\nMODEL = H40-4CH\nVERSION=10\n");
		for (int ch = 1; ch <= 4; ch++)
			ini.append("[CH" + ch + "]\nRESOLUTION = 720x480\nFRAMERATE = 15\nQUALITY = HIGH\n");
		File card = tmp.newFolder("card");
		File file = DeviceTestSupport.put(card, "setup/setup.ini", ini.toString().getBytes());
		DeviceTestSupport.insertCard(card, "SD card");
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class).setup();
		ActivityController<OptionActivity> option = Robolectric.buildActivity(OptionActivity.class, startFromSettings(settings)).setup();
		OptionActivity activity = option.get();
		// The short version gives empty version text in both OptionActivity and VersionInfo.
		assertEquals("", ((TextView) activity.findViewById(R.id.info_version)).getText().toString());
		ActivityController<VersionInfo> version = Robolectric.buildActivity(VersionInfo.class).setup();
		assertEquals("", ((TextView) version.get().findViewById(R.id.firm_ver_txt)).getText().toString());
		version.pause().stop().destroy();
		// findSection finds CH4, the last section written, but not CH5.
		assertTrue(new SetupFile(card + "/setup", "setup.ini").findSection("CH4"));
		assertFalse(new SetupFile(card + "/setup", "setup.ini").findSection("CH5"));

		VideoSetup video = open(activity, R.id.setup_video, R.string.VIDEO_SETTING, VideoSetup.class).get();
		// The channel spinner offers one entry per CH section, four here.
		assertEquals(4, ((Spinner) video.findViewById(R.id.channel_spin)).getCount());
		((RadioGroup) video.findViewById(R.id.resolution_btn)).check(R.id.hd_btn);
		video.findViewById(R.id.videoConfirmbutton).performClick();
		assertTrue(video.isFinishing());
		List<String> lines = Files.readAllLines(file.toPath());
		// With this file the HD button writes 360x240, while the first test's file got 1280x720.
		// Exactly one CH section is rewritten and the other three keep 720x480.
		assertEquals(lines.toString(), 1, lines.stream().filter("RESOLUTION =360x240"::equals).count());
		assertEquals(lines.toString(), 3, lines.stream().filter("RESOLUTION =720x480"::equals).count());
		option.pause().stop().destroy();
		settings.pause().stop().destroy();
	}

	/**
	 * Polls every 50 ms for up to 10 seconds, failing with "timed out". Each pass idles the main
	 * looper so callbacks posted by background work can run and change the state being checked.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** the answer the screen shows (the progress dialogs are AlertDialogs too) */
	private static AlertDialog waitForAlert() throws InterruptedException {
		// ProgressDialog is a subclass of AlertDialog, so it is excluded; otherwise the wait would
		// end on the progress dialog instead of the answer.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** the device's card holds setup.ini or not; the setup is opened over Wi-Fi as the device list does */
	private ActivityController<OptionActivity> openOverWifi(boolean withSetup) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Points the save path into the temporary folder, where the fetched setup.ini copy is
		// expected.
		new SetupXMLManager(context).saveSavePath(new File(tmp.getRoot(), "saved").getPath());
		new RtspLibManager(context).loadRtspLib();
		new File(device, "setup").mkdirs();
		// With withSetup false, a setup.ini already written by the caller is left as it is.
		if (withSetup)
			Files.writeString(new File(device, "setup/setup.ini").toPath(), SETUP_INI);
		// Set before the screen is built, so onCreate takes the Wi-Fi path; @After clears it.
		OptionActivity.is_wifi_setup = true;
		return Robolectric.buildActivity(OptionActivity.class).setup();
	}

	@Test
	public void editsTheDevicesSetupAndClockOverWifi() throws Exception {
		ActivityController<OptionActivity> option = openOverWifi(true);
		OptionActivity activity = option.get();
		TextView version = activity.findViewById(R.id.info_version);
		// The version text is filled only after the setup has been fetched, so the test waits for
		// it.
		waitFor(() -> version.getText().length() > 0);
		assertEquals("Firmware v1.00", version.getText().toString());
		assertEquals("Camera setup", ((TextView) activity.findViewById(R.id.titletextView)).getText().toString());
		// Fetching the setup also leaves a copy in the save folder.
		assertTrue(new File(tmp.getRoot(), "saved/setup.ini").exists());
		ActivityController<AudioSetup> audio = open(activity, R.id.setup_audio, R.string.AUDIO_SETTING, AudioSetup.class);
		((RadioGroup) audio.get().findViewById(R.id.buzzer_btn)).check(R.id.buzzer_not_use);
		audio.get().findViewById(R.id.voiceConfirmbutton).performClick();
		audio.pause().stop().destroy();
		// Over Wi-Fi, a change makes back ask "Save the changes?". The neutral answer sends the
		// file and finishes the screen, which happens asynchronously, hence the wait below.
		activity.onBackPressed();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Save the changes?", shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(activity::isFinishing);
		assertTrue(Files.readAllLines(new File(device, "setup/setup.ini").toPath()).contains("BUZZER =OFF"));
		option.pause().stop().destroy();

		// an unsaved change, then the clock: the change is sent, the clock set, and the device restarts
		ActivityController<OptionActivity> again = openOverWifi(true);
		OptionActivity second = again.get();
		waitFor(() -> ((TextView) second.findViewById(R.id.info_version)).getText().length() > 0);
		ActivityController<AudioSetup> audio2 = open(second, R.id.setup_audio, R.string.AUDIO_SETTING, AudioSetup.class);
		((RadioGroup) audio2.get().findViewById(R.id.voice_rec)).check(R.id.rec_not_use);
		audio2.get().findViewById(R.id.voiceConfirmbutton).performClick();
		audio2.pause().stop().destroy();
		Intent intent = tap(second, R.id.setup_date_time, R.string.DATEnTIME, DateTime.class);
		ActivityController<DateTime> dateTime = Robolectric.buildActivity(DateTime.class, intent).setup();
		((Spinner) dateTime.get().findViewById(R.id.global_time_spin)).setSelection(21);
		assertTrue(((TextView) dateTime.get().findViewById(R.id.time_setting_txt)).getText().toString().startsWith("Standard time "));
		dateTime.get().findViewById(R.id.dateConfirmbutton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dateTime.get()).getResultCode());
		// Robolectric does not pass the result back by itself, so it is handed to the option
		// screen. That starts sending the unsaved AUDIO change, setting the clock, and the restart
		// message.
		shadowOf(second).receiveResult(intent, Activity.RESULT_OK, null);
		AlertDialog restart = waitForAlert();
		assertEquals("The setup was saved. The camera restarts.", shadowOf(restart).getMessage().toString());
		// The clock file must hold a seconds value within 10 seconds of now plus 9 * 3600 seconds,
		// which leaves room for the test's own running time.
		long expected = System.currentTimeMillis() / 1000 + 9 * 3600;
		assertTrue(Math.abs(Long.parseLong(Files.readString(new File(device, "clock").toPath()).trim()) - expected) < 10);
		assertTrue(Files.readAllLines(new File(device, "setup/setup.ini").toPath()).contains("AUDIO =OFF"));
		// The neutral answer to the restart message finishes the screen.
		restart.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(second.isFinishing());
		again.pause().stop().destroy();
		dateTime.pause().stop().destroy();
	}

	@Test
	public void aDeviceWithoutTheSetupFileEndsInSetupDownFail() throws Exception {
		// With no setup.ini in the device folder, the fetch fails and the screen ends in the
		// could-not-be-read message.
		ActivityController<OptionActivity> option = openOverWifi(false);
		assertEquals("The camera's setup could not be read.", shadowOf(waitForAlert()).getMessage().toString());
		option.pause().stop().destroy();
	}
	@Test
	public void aDeviceSetupWithoutVersionStillOpens() throws Exception {
		new File(device, "setup").mkdirs();
		// The file is written here without its VERSION line, and openOverWifi(false) below keeps
		// it as it is.
		Files.writeString(new File(device, "setup/setup.ini").toPath(), SETUP_INI.replace("VERSION = 1001234\n", ""));
		ActivityController<OptionActivity> option = openOverWifi(false);
		// Waits for the progress dialog to close once the fetch is done.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", ((TextView) option.get().findViewById(R.id.info_version)).getText().toString());
		// The audio screen must still open with a file that has no VERSION line.
		open(option.get(), R.id.setup_audio, R.string.AUDIO_SETTING, AudioSetup.class).pause().stop().destroy();
		option.pause().stop().destroy();
	}
}
