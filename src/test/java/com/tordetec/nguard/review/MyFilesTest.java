/*
 * Robolectric tests that drive the app's local-file screens (saved videos, screenshots, About)
 * against real files written into the save folder the app's own settings report. Each test writes
 * files under that folder, builds a screen with Robolectric and clicks through lists, menus and
 * dialogs. It then checks three things: the displayed order, the intents started by item clicks,
 * and which files are left on disk. The names() and items() helpers read adapter contents in
 * displayed order, so every order assertion goes through them. Some steps post their work to the
 * main looper, so the tests idle it before looking at the disk.
 */
package com.tordetec.nguard.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetec.nguard.R;
import com.tordetec.nguard.about.About_Activity;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.filectrl.FileDeleteActivity;
import com.tordetec.nguard.filectrl.LocalFileInfo;
import com.tordetec.nguard.localfileview.LocalFileDeleteActivity;
import com.tordetec.nguard.localfileview.LocalFileListActivity;

import org.junit.Before;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {
	/**
	 * Root of every file the tests write; it is resolved before each test so the files land where
	 * the screens read.
	 */
	private File saveFolder;

	@Before
	public void makeSaveFolder() {
		// The path comes from SetupXMLManager.loadSavePath on the application context, the same
		// source the screens use.
		saveFolder = new File(new SetupXMLManager(RuntimeEnvironment.getApplication()).loadSavePath());
	}

	/**
	 * Creates missing parent folders so names with a subfolder such as "screenshot/..." work, and
	 * fills the file with 1500 zero bytes so it is not empty.
	 */
	private File write(String name) throws IOException {
		File f = new File(saveFolder, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[1500]);
		}
		return f;
	}

	@Test
	public void myVideosListsPlaysAndDeletesTheDownloadedVideos() throws IOException {
		// The two videos use different name patterns, and notes.txt is not a video; the first
		// assertion lists only the two .avi names.
		File older = write("EDR3_20240101_090000.avi");
		File newer = write("20241005_101502_DN.avi");
		write("notes.txt");
		ActivityController<LocalFileListActivity> controller = Robolectric.buildActivity(LocalFileListActivity.class).setup();
		LocalFileListActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.list_play);
		// The default order is newest first: the 20241005 file comes before the 20240101 one.
		assertEquals(List.of(newer.getName(), older.getName()), names(list));
		// Menu item 1 flips the order to oldest first.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(List.of(older.getName(), newer.getName()), names(list));

		// In oldest-first order position 1 is the newer file, so the ACTION_VIEW intent must carry
		// that file's path.
		list.performItemClick(null, 1, 1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(newer.getPath(), play.getData().getPath());

		// Menu item 2 opens FileDeleteActivity; the getBooleanExtra default of true makes a
		// missing IS_SDCARD extra fail the check.
		shadowOf(activity).clickMenuItem(2);
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileDeleteActivity.class.getName(), delete.getComponent().getClassName());
		assertFalse(delete.getBooleanExtra("IS_SDCARD", true));
		// Checking row 0 and confirming with the positive button must delete only the older file,
		// so row 0 of the delete screen holds it.
		FileDeleteActivity screen = Robolectric.buildActivity(FileDeleteActivity.class, delete).setup().get();
		((ListView) screen.findViewById(R.id.list_play)).setItemChecked(0, true);
		((Button) screen.findViewById(R.id.btn_select_delete)).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted by the dialog click before the disk is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(older.exists());
		assertTrue(newer.exists());
		screen.finish();

		// Pausing and resuming makes the list read the folder again, so only the newer file is
		// left.
		controller.pause().resume();
		assertEquals(List.of(newer.getName()), names(list));
		controller.pause().stop().destroy();
	}

	@Test
	public void theDeleteScreenListsTheVideosAndDeletesOnlyTheCheckedOnes() throws IOException {
		File[] videos = { write("20241005_101502_DN.avi"), write("20241006_080000_DS.avi"), write("20241004_235959_PM.avi") };
		ActivityController<LocalFileDeleteActivity> controller = Robolectric.buildActivity(LocalFileDeleteActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.listdelete);
		ShadowLooper.idleMainLooper();
		assertEquals(3, list.getChildCount());
		// The chosen file is taken from row 0's item, a name relative to the save folder, so the
		// test does not depend on the order.
		File chosen = new File(saveFolder, (String) list.getItemAtPosition(0));
		list.setItemChecked(0, true);
		// Delete-and-confirm runs twice; the assertions below require the second pass to remove no
		// other file.
		for (int i = 0; i < 2; i++) {
			controller.get().findViewById(R.id.btn_delete).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertFalse(chosen.exists());
		for (File f : videos)
			assertTrue(f.equals(chosen) || f.exists());
		assertEquals(2, list.getChildCount());
		controller.pause().stop().destroy();
	}

	/**
	 * Collects LocalFileInfo file names in adapter order; the cast requires the adapter's items to
	 * be LocalFileInfo.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((LocalFileInfo) list.getAdapter().getItem(i)).getFileName());
		return names;
	}

	@Test
	public void screenshotsShowNewestFirstOpenInScreenViewAndDelete() throws IOException {
		File a = write("screenshot/20241005_101502_100_1.jpg");
		File b = write("screenshot/20241006_080000_200_2.jpg");
		File c = write("screenshot/20241005_120000_300_1.jpg");
		ActivityController<ReView> controller = Robolectric.buildActivity(ReView.class).setup();
		ReView review = controller.get();
		GridView grid = review.findViewById(R.id.gridView);
		// Newest first by the date and time in the name: b (20241006_080000), then c
		// (20241005_120000), then a (20241005_101502).
		assertEquals(List.of(b, c, a), items(grid));

		// Position 1 is c, so ScreenView gets Position 1 and c's file name.
		grid.performItemClick(null, 1, 1);
		Intent open = shadowOf(review).getNextStartedActivity();
		assertEquals(ScreenView.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("Position", -1));
		assertEquals(c.getName(), open.getStringExtra("fileName"));
		ActivityController<ScreenView> viewer = Robolectric.buildActivity(ScreenView.class, open).setup();
		// The date "2024-10-05" comes from the first eight digits of c's name.
		assertEquals("2024-10-05", ((TextView) viewer.get().findViewById(R.id.screendate)).getText().toString());
		((android.widget.Gallery) viewer.get().findViewById(R.id.screengallery)).getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(b.exists());
		viewer.pause().stop().destroy();
		// Resuming reads the folder again, leaving c then a.
		controller.pause().resume();
		assertEquals(List.of(c, a), items(grid));

		// Menu item 1 shows the select-delete button; clicking position 1 (a) marks it for the
		// button.
		shadowOf(review).clickMenuItem(1);
		assertEquals(android.view.View.VISIBLE, review.findViewById(R.id.sel_del_btn).getVisibility());
		grid.performItemClick(null, 1, 1);
		review.findViewById(R.id.sel_del_btn).performClick();
		assertFalse(a.exists());
		assertTrue(c.exists());
		assertEquals(review.getString(R.string.FILE_DEL_OK), ShadowToast.getTextOfLatestToast());
		// After deleting, the button hides again and only c is listed.
		assertEquals(android.view.View.GONE, review.findViewById(R.id.sel_del_btn).getVisibility());
		assertEquals(List.of(c), items(grid));

		// The last screenshot is removed outside the app, so resuming finds nothing and shows the
		// NOTHING toast.
		c.delete();
		controller.pause().resume();
		assertEquals(review.getString(R.string.NOTHING), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	/**
	 * Writes a real 4x4 PNG over write()'s zero bytes so the image decodes; the .jpg name does not
	 * matter to the encoder.
	 */
	private File shot(String name) throws IOException {
		File f = write(name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/**
	 * "img.jpg" lacks the date_time name pattern; both ReView and ScreenView must toast a message
	 * starting with FILE_TYPE_ERR_1.
	 */
	@Test
	public void aShortScreenshotNameOpensWithTheFileTypeNote() throws IOException {
		shot("screenshot/20241005_101502_100_1.jpg");
		shot("screenshot/20241006_080000_200_2.jpg");
		shot("screenshot/img.jpg");
		ActivityController<ReView> controller = Robolectric.buildActivity(ReView.class).setup();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(controller.get().getString(R.string.FILE_TYPE_ERR_1)));
		((GridView) controller.get().findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		// Clears the list screen's toast so the next assertion sees only the viewer's toast.
		ShadowToast.reset();
		ActivityController<ScreenView> viewer = Robolectric.buildActivity(ScreenView.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(controller.get().getString(R.string.FILE_TYPE_ERR_1)));
		android.widget.Gallery gallery = viewer.get().findViewById(R.id.screengallery);
		// The short-named file is still in the gallery: all three entries are shown.
		assertEquals(3, gallery.getAdapter().getCount());
		viewer.pause().stop().destroy();
		controller.pause().stop().destroy();
	}

	/**
	 * Collects grid items in displayed order; the cast requires the adapter's items to be File
	 * objects.
	 */
	private static List<File> items(GridView grid) {
		List<File> files = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			files.add((File) grid.getAdapter().getItem(i));
		return files;
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		About_Activity about = Robolectric.buildActivity(About_Activity.class).setup().get();
		// The About screen must show the fixed app name and version text.
		assertEquals("nGuard", ((TextView) about.findViewById(R.id.appname)).getText().toString());
		assertEquals("v1.0", ((TextView) about.findViewById(R.id.appver)).getText().toString());
	}
}
