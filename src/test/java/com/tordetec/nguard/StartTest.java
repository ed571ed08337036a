/*
 * Walks the launch path on Robolectric. The splash starts MenuList after 1500 ms of main-looper
 * time and finishes, and the menu creates the save folder. Each menu button starts its screen, and
 * the back key asks before closing.
 */
package com.tordetec.nguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.tordetec.nguard.about.About_Activity;
import com.tordetec.nguard.accountsetting.AccountSetting;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.liveviewer.DeviceActivity;
import com.tordetec.nguard.localfileview.LocalFileListActivity;
import com.tordetec.nguard.review.ReView;
import com.tordetec.nguard.sdfileview.SDFileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashOpensTheMenuWhoseButtonsOpenEachScreen() {
		ActivityController<IUMS_android_Activity> splash = Robolectric.buildActivity(IUMS_android_Activity.class).setup();
		// At 1400 ms nothing has started, and the next 100 ms must start the menu, which pins the
		// delay between the two.
		ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
		assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MenuList.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		splash.destroy();

		ActivityController<MenuList> controller = Robolectric.buildActivity(MenuList.class, next).setup();
		MenuList menu = controller.get();
		// MenuList creates the save folder when it starts.
		assertTrue(new File(new SetupXMLManager(menu).loadSavePath()).isDirectory());
		int[] buttons = { R.id.btn_main_search, R.id.btn_main_live, R.id.btn_main_sd, R.id.btn_main_video, R.id.btn_main_screenshot, R.id.btn_main_setup, R.id.btn_main_info };
		Class<?>[] screens = { DeviceActivity.class, DeviceActivity.class, SDFileListActivity.class, LocalFileListActivity.class, ReView.class, AccountSetting.class, About_Activity.class };
		// Each click's intent is read right after the click, so buttons[i] pairs with screens[i].
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent opened = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			// Search and live both open DeviceActivity and differ by FTP_List, true for search and
			// false for live. The default is the wrong value in each case, so a missing extra
			// fails.
			if (i < 2)
				assertEquals(i == 0, opened.getBooleanExtra("FTP_List", i != 0));
		}

		// Back does not close the menu; it shows the exit dialog first.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.EXIT_MSG), shadowOf(exit).getMessage().toString());
		assertFalse(menu.isFinishing());
		// The neutral button confirms the exit, and idling runs the click before the check.
		exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(menu.isFinishing());
		controller.pause().stop().destroy();
	}
}
