/*
 * Tests for the memory-card recording list, using a temporary folder laid out as a card. Before
 * each test, four .avi files go into a blackbox/YY/MM/DD/HH tree built from their names, and the
 * folder is handed to DeviceTestSupport.insertCard. The tests drive SDFileListActivity through its
 * filter toggles, the sort menu item, item clicks that play or share, and long-press deletion.
 * They also cover the FileDeleteActivity screen it opens, and the path taken when no card is
 * present. shown() reads the displayed names in order, and press() clicks a dialog button, then
 * runs posted work so file and list checks see the result.
 */
package com.tordetec.nguard.sdfileview;

import static com.tordetec.nguard.DeviceTestSupport.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;


import com.tordetec.nguard.DeviceTestSupport;
import com.tordetec.nguard.R;
import com.tordetec.nguard.filectrl.FileDeleteActivity;
import com.tordetec.nguard.filectrl.LocalFileInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDFileListActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File card;

	@Before
	public void insertCard() throws IOException {
		card = tmp.newFolder("card");
		// Each file's date and time set its folder, and the suffix before ".avi" is what the
		// filter toggles act on.
		for (String name : new String[] { "20241005_101502_DN.avi", "20241005_103000_PS.avi", "20241006_080000_DS.avi", "20241004_235959_PM.avi" }) {
			// For "20241005_101502_DN.avi" the substrings are 24, 10, 05 and 10, giving
			// blackbox/24/10/05/10.
			File dir = new File(card, "blackbox/" + name.substring(2, 4) + "/" + name.substring(4, 6) + "/" + name.substring(6, 8) + "/" + name.substring(9, 11));
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				// 2048 zero bytes so no file is empty.
				out.write(new byte[2048]);
			}
		}
		// The description is passed along with the folder; the list screen then finds the files
		// through it.
		DeviceTestSupport.insertCard(card, "SD card");
	}

	/**
	 * Reads LocalFileInfo names from the play list in adapter order.
	 */
	private static List<String> shown(SDFileListActivity activity) {
		ListView list = activity.findViewById(R.id.list_play);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((LocalFileInfo) list.getAdapter().getItem(i)).getFileName());
		return names;
	}

	/**
	 * Idling the main looper after the click lets work posted by the dialog finish before the
	 * caller asserts.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsFiltersSortsAndPlaysTheCardsRecordings() {
		ActivityController<SDFileListActivity> controller = Robolectric.buildActivity(SDFileListActivity.class).setup();
		SDFileListActivity activity = controller.get();
		// Newest first by the date and time at the start of each name.
		List<String> newestFirst = List.of("20241006_080000_DS.avi", "20241005_103000_PS.avi", "20241005_101502_DN.avi", "20241004_235959_PM.avi");
		assertEquals(newestFirst, shown(activity));
		((ToggleButton) activity.findViewById(R.id.btn_parking)).performClick();
		assertEquals(List.of("20241005_103000_PS.avi", "20241004_235959_PM.avi"), shown(activity));

		((ToggleButton) activity.findViewById(R.id.btn_driving)).performClick();
		// The driving toggle shows DS and DN; adding shock then narrows that to DS alone.
		assertEquals(List.of("20241006_080000_DS.avi", "20241005_101502_DN.avi"), shown(activity));
		((ToggleButton) activity.findViewById(R.id.btn_shock)).performClick();
		assertEquals(List.of("20241006_080000_DS.avi"), shown(activity));
		((ToggleButton) activity.findViewById(R.id.btn_parking)).performClick();
		assertEquals(List.of("20241005_103000_PS.avi", "20241004_235959_PM.avi"), shown(activity));

		((ToggleButton) activity.findViewById(R.id.btn_all)).performClick();
		shadowOf(activity).clickMenuItem(1);
		List<String> oldestFirst = List.of("20241004_235959_PM.avi", "20241005_101502_DN.avi", "20241005_103000_PS.avi", "20241006_080000_DS.avi");
		assertEquals(oldestFirst, shown(activity));

		ListView list = activity.findViewById(R.id.list_play);
		// Position 1 in oldest-first order is 20241005_101502_DN, whose path on the card is under
		// blackbox/24/10/05/10.
		list.performItemClick(null, 1, 1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/avi", play.getType());
		assertEquals(new File(card, "blackbox/24/10/05/10/20241005_101502_DN.avi").getPath(), play.getData().getPath());

		// Menu item 3 changes what an item click does: the next click starts an ACTION_SEND to a
		// fixed package with the file as EXTRA_STREAM.
		shadowOf(activity).clickMenuItem(3);
		list.performItemClick(null, 0, 0);
		Intent upload = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, upload.getAction());
		assertEquals("com.google.android.youtube", upload.getPackage());
		assertTrue(upload.hasExtra(Intent.EXTRA_STREAM));

		shadowOf(activity).clickMenuItem(2); // back from the delete screen: read again, in the same order
		controller.pause().resume();
		assertEquals(oldestFirst, shown(activity));
		((ToggleButton) activity.findViewById(R.id.btn_driving)).performClick();
		((ToggleButton) activity.findViewById(R.id.btn_all)).performClick();
		// After switching filters and back to all, menu item 1 returns to newest first, and the
		// next resume keeps that order.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(newestFirst, shown(activity));
		shadowOf(activity).clickMenuItem(2);
		controller.pause().resume();
		assertEquals(newestFirst, shown(activity));
		controller.pause().stop().destroy();
	}

	@Test
	public void deletesOneAfterTheQuestionAndTheCheckedOnesOnTheDeleteScreen() {
		ActivityController<SDFileListActivity> controller = Robolectric.buildActivity(SDFileListActivity.class).setup();
		SDFileListActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.list_play);
		// Long-pressing position 0, the newest file DS, and answering neutral deletes it from the
		// card and the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertFalse(new File(card, "blackbox/24/10/06/08/20241006_080000_DS.avi").exists());
		assertEquals(List.of("20241005_103000_PS.avi", "20241005_101502_DN.avi", "20241004_235959_PM.avi"), shown(activity));
		// Oldest first makes PM position 0, so the second long-press deletes PM and leaves DN then
		// PS.
		shadowOf(activity).clickMenuItem(1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(List.of("20241005_101502_DN.avi", "20241005_103000_PS.avi"), shown(activity));

		shadowOf(activity).clickMenuItem(2);
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileDeleteActivity.class.getName(), delete.getComponent().getClassName());
		ActivityController<FileDeleteActivity> deleting = Robolectric.buildActivity(FileDeleteActivity.class, delete).setup();
		FileDeleteActivity screen = deleting.get();
		ListView checks = screen.findViewById(R.id.list_play);
		((Button) screen.findViewById(R.id.btn_select_delete)).performClick();
		// Pressing select-delete with nothing checked shows the NO_ITEM message and deletes
		// nothing.
		assertEquals(screen.getString(R.string.NO_ITEM), latestMessage());
		// Row 1 is PS, because the delete screen lists DN then PS; PM was already deleted by the
		// long-press above.
		checks.setItemChecked(1, true);
		((Button) screen.findViewById(R.id.btn_select_delete)).performClick();
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(card, "blackbox/24/10/05/10/20241005_103000_PS.avi").exists());
		assertFalse(new File(card, "blackbox/24/10/04/23/20241004_235959_PM.avi").exists());
		assertTrue(new File(card, "blackbox/24/10/05/10/20241005_101502_DN.avi").exists());
		// Only DN is left on the delete screen.
		assertEquals(1, checks.getAdapter().getCount());

		((Button) screen.findViewById(R.id.btn_all_delete)).performClick();
		// The all-delete button and a positive answer remove the last file, DN.
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(card, "blackbox/24/10/05/10/20241005_101502_DN.avi").exists());
		deleting.pause().stop().destroy();

		// Resuming the list after the delete screen reads the card again and finds no recordings.
		controller.pause().resume();
		assertEquals(List.of(), shown(activity));
		controller.pause().stop().destroy();
	}

	@Test
	public void withoutACardItAsksForOneAndCloses() {
		// Resetting the storage manager's volume list leaves no volume, so the screen finds no
		// card.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).resetStorageVolumeList();
		SDFileListActivity activity = Robolectric.buildActivity(SDFileListActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.INSERT_SDCARD), shadowOf(dialog).getMessage().toString());
		// The neutral answer to the INSERT_SDCARD dialog must finish the screen.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}
}
