/*
 * Robolectric tests open the memory-card setup from AccountSetting with a card whose Setup folder
 * holds an ini file, then work through its sub-screens. Each sub-screen loads its keys from that
 * file into spinners and radio groups, and its confirm button writes changes back. The file on the
 * card is therefore the state all screens share, and it is checked line by line at the end.
 * AlbaOptionActivity.mSDpath gives the folder that was written. The statics
 * AccountSetting.deviceModel and AlbaOptionActivity.is_change are reset after each test.
 */
package com.tordetec.nguard.albasetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordetec.nguard.DeviceTestSupport;
import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.AccountSetting;
import com.tordetec.nguard.sdsetup.OptionActivity;

import org.junit.After;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbaOptionActivityTest {
	/**
	 * Each test's card is made inside a fresh temporary folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void resetStatics() {
		AccountSetting.deviceModel = null;
		AlbaOptionActivity.is_change = false;
	}

	/** a card holding Setup/name with the section, then Settings -> memory-card setup */
	private ActivityController<AlbaOptionActivity> openFromSettings(String name, String section) throws Exception {
		File card = tmp.newFolder("card");
		new File(card, "Setup").mkdirs();
		// The ini holds the given section, the FW_VERSION shown by the version screen, and a
		// starting value for every key the sub-screens below read or change.
		Files.writeString(new File(card, "Setup/" + name).toPath(), "[" + section + "]\nFW_VERSION=ALBA 2.01\nDRIVING_QUALITY=0\nPARKING_QUALITY=1\n"
				+ "VOICE_REC=1\nSPEAKER_VOLUME=2\nPIP_ON=0\nSCREEN_SAVER=1\nMIRROR_ON=0\nDRIVING_IMPACT=1\nPARKING_IMPACT=2\nMOTION_SENSITIVITY=0\n"
				+ "CUTOFF_VOLT=2\nCUTOFF_TIME=1\nPARKING_RATIO=2\nSHUTDOWN_BY_ONDO=0\n");
		DeviceTestSupport.insertCard(card, "SD card");
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class).setup();
		settings.get().findViewById(R.id.sdcard_setup).performClick();
		Intent intent = shadowOf(settings.get()).getNextStartedActivity();
		// The settings screen is destroyed once the intent is captured, and the option screen is
		// built from that intent alone.
		settings.pause().stop().destroy();
		assertEquals(AlbaOptionActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AlbaOptionActivity.class, intent).setup();
	}

	/** taps a menu entry, which shows its label (its own text or its first child's), and opens the screen it starts */
	private static <T extends Activity> T open(Activity from, int item, int label, Class<T> screen) {
		View entry = from.findViewById(item);
		// The cast fails if the entry is neither a TextView nor a group whose first child is one.
		TextView text = (TextView) (entry instanceof TextView ? entry : ((ViewGroup) entry).getChildAt(0));
		assertEquals(from.getString(label), text.getText().toString());
		entry.performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * A spinner's position equals the stored value, so PARKING_QUALITY=1 shows as position 1.
	 */
	private static int selected(Activity screen, int spinner) {
		return ((Spinner) screen.findViewById(spinner)).getSelectedItemPosition();
	}

	private static void select(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
	}

	@Test
	public void editsEachPartOfTheAlbatrossIISetupOnTheCard() throws Exception {
		ActivityController<AlbaOptionActivity> option = openFromSettings("albatrossII.ini", "ALBATROSSII");
		AlbaOptionActivity activity = option.get();
		assertEquals("Memory card setup", ((TextView) activity.findViewById(R.id.titletextView)).getText().toString());

		open(activity, R.id.albaDateTime_setup, R.string.DATEnTIME, AlbaDateTimeSetup.class);
		AlbaVideoAudioSetup videoAudio = open(activity, R.id.albaVideoAudio_setup, R.string.VIDEO_AUDIO_SETUP, AlbaVideoAudioSetup.class);
		// The loaded state matches the ini: PARKING_QUALITY=1, SPEAKER_VOLUME=2, and VOICE_REC=1
		// as the use button.
		assertEquals(1, selected(videoAudio, R.id.parking_spin));
		assertEquals(2, selected(videoAudio, R.id.speaker_spin));
		assertEquals(R.id.voice_rec_use, ((RadioGroup) videoAudio.findViewById(R.id.voice_rec_btn)).getCheckedRadioButtonId());
		// On confirm, DRIVING_QUALITY goes from 0 to 1 and VOICE_REC from 1 to 0.
		select(videoAudio, R.id.drive_spin, 1);
		((RadioGroup) videoAudio.findViewById(R.id.voice_rec_btn)).check(R.id.voice_rec_not_use);
		videoAudio.findViewById(R.id.albavideoaudioConfirmbutton).performClick();

		AlbaScreenSetup screen = open(activity, R.id.albaScreen_setup, R.string.SCREEN_SETUP, AlbaScreenSetup.class);
		// SCREEN_SAVER=1 and PIP_ON=0 are shown. The mirror is then switched on and the screen
		// saver set to 2.
		assertEquals(1, selected(screen, R.id.screen_spin));
		assertEquals(R.id.pip_not_use, ((RadioGroup) screen.findViewById(R.id.pip_btn)).getCheckedRadioButtonId());
		((RadioGroup) screen.findViewById(R.id.mirror_btn)).check(R.id.mirror_use);
		select(screen, R.id.screen_spin, 2);
		screen.findViewById(R.id.albaScreenConfirmbutton).performClick();

		AlbaImpulseSetup impulse = open(activity, R.id.albaImpulse_setup, R.string.SENSOR, AlbaImpulseSetup.class);
		assertEquals(2, selected(impulse, R.id.parking_impulse_spin));
		// Driving impact drops to 0 and motion sensitivity rises to 2, while parking impact stays
		// at 2.
		select(impulse, R.id.driving_impulse_spin, 0);
		select(impulse, R.id.parking_motion_spin, 2);
		impulse.findViewById(R.id.albaImpulseConfirmbutton).performClick();

		AlbaDischargeSetup discharge = open(activity, R.id.albaDischarge_setup, R.string.BLOCK_DISCHARGE_SETTING, AlbaDischargeSetup.class);
		assertEquals(2, selected(discharge, R.id.cutoff_volt_spin));
		// Position 3 of the cutoff time spinner reads 48 hours and is stored as CUTOFF_TIME=3.
		select(discharge, R.id.cutoff_time_spin, 3);
		assertEquals("48 hours", ((Spinner) discharge.findViewById(R.id.cutoff_time_spin)).getSelectedItem());
		discharge.findViewById(R.id.albaDischargeConfirmbutton).performClick();

		AlbaEtcSetup etc = open(activity, R.id.albaEtc_setup, R.string.ETC_SETUP, AlbaEtcSetup.class);
		assertEquals(2, selected(etc, R.id.parking_ratio_spin));
		select(etc, R.id.shutdown_by_temperature_spin, 1);
		etc.findViewById(R.id.albaEtcConfirmbutton).performClick();
		// The confirm button also finishes the sub-screen.
		assertTrue(etc.isFinishing());

		AlbaVersionInfo version = open(activity, R.id.albaVersion_info, R.string.FIRM_VER, AlbaVersionInfo.class);
		// The version screen shows FW_VERSION unchanged from the ini.
		assertEquals("ALBA 2.01", ((TextView) version.findViewById(R.id.firm_ver_txt)).getText().toString());

		// The file keeps its section header and key order. Only the values changed on the
		// sub-screens differ from what openFromSettings wrote.
		List<String> ini = Files.readAllLines(new File(AlbaOptionActivity.mSDpath, "albatrossII.ini").toPath());
		assertEquals(List.of("[ALBATROSSII]", "FW_VERSION=ALBA 2.01", "DRIVING_QUALITY=1", "PARKING_QUALITY=1", "VOICE_REC=0", "SPEAKER_VOLUME=2",
				"PIP_ON=0", "SCREEN_SAVER=2", "MIRROR_ON=1", "DRIVING_IMPACT=0", "PARKING_IMPACT=2", "MOTION_SENSITIVITY=2",
				"CUTOFF_VOLT=2", "CUTOFF_TIME=3", "PARKING_RATIO=2", "SHUTDOWN_BY_ONDO=1"), ini);
		// The title's back button closes the option screen.
		activity.findViewById(R.id.titlebackbutton).performClick();
		assertTrue(activity.isFinishing());
		option.pause().stop().destroy();
	}

	@Test
	public void settingsOpensTheAlbatrossMiniSetupByTheNameItIsKeptUnder() throws Exception {
		// A card with albatrossmini.ini and section ALBATROSSMINI also leads to this option
		// screen, and confirm writes back to that same file.
		ActivityController<AlbaOptionActivity> option = openFromSettings("albatrossmini.ini", "ALBATROSSMINI");
		AlbaEtcSetup etc = open(option.get(), R.id.albaEtc_setup, R.string.ETC_SETUP, AlbaEtcSetup.class);
		select(etc, R.id.parking_ratio_spin, 0);
		etc.findViewById(R.id.albaEtcConfirmbutton).performClick();
		assertTrue(Files.readAllLines(new File(AlbaOptionActivity.mSDpath, "albatrossmini.ini").toPath()).contains("PARKING_RATIO=0"));
		option.pause().stop().destroy();
	}
	@Test
	public void aPipOrAMirrorChangeAloneIsSaved() throws Exception {
		ActivityController<AlbaOptionActivity> option = openFromSettings("albatrossII.ini", "ALBATROSSII");
		AlbaScreenSetup screen = open(option.get(), R.id.albaScreen_setup, R.string.SCREEN_SETUP, AlbaScreenSetup.class);
		((RadioGroup) screen.findViewById(R.id.pip_btn)).check(R.id.pip_use);
		screen.findViewById(R.id.albaScreenConfirmbutton).performClick();
		// Changing only PIP counts as a change: confirm shows Save and sets is_change.
		assertEquals("Save", ShadowToast.getTextOfLatestToast());
		assertTrue(AlbaOptionActivity.is_change);
		// is_change is cleared, so the mirror-only change must set it again.
		AlbaOptionActivity.is_change = false;
		screen = open(option.get(), R.id.albaScreen_setup, R.string.SCREEN_SETUP, AlbaScreenSetup.class);
		((RadioGroup) screen.findViewById(R.id.mirror_btn)).check(R.id.mirror_use);
		screen.findViewById(R.id.albaScreenConfirmbutton).performClick();
		// Each confirm shows one Save toast, making two in all.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(AlbaOptionActivity.is_change);
		option.pause().stop().destroy();
	}
}
