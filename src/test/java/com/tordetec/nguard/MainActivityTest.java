/*
 * Runs the tab screen on Robolectric with the framework's own TabHost and TabActivity code. A
 * shadowed LocalActivityManager builds each tab's activity. The test checks that the live and
 * playback tabs stay closed until the home tab connects to the saved camera over the phone's
 * Wi-Fi. Each shadowed manager keeps its own cache of started tab activities. The test clears the
 * static connection state it leaves behind.
 */
package com.tordetec.nguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Spinner;
import android.widget.TabHost;

import com.tordetec.nguard.liveviewer.ChannelSelect;
import com.tordetec.nguard.liveviewer.SelectedDeviceInfor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The two empty shadows take the place of Robolectric's defaults, so calls they do not override
 * run the framework's code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MainActivityTest.RealTabHost.class, MainActivityTest.RealTabSpec.class, MainActivityTest.RealTabActivity.class, MainActivityTest.TabActivities.class })
public class MainActivityTest {
	/** Robolectric's own TabHost keeps tabs apart from the view tree; the tab screen runs on the real one. */
	@Implements(TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	// No method is shadowed, so every TabSpec call runs the framework's code.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Extends ShadowActivityGroup and adds nothing, taking the place of Robolectric's own
	// TabActivity shadow.
	@Implements(android.app.TabActivity.class)
	public static class RealTabActivity extends org.robolectric.shadows.ShadowActivityGroup {
	}

	/** The host's part of a tab: Robolectric starts each tab's activity, as the phone's activity manager would. */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * Started tab activities, keyed by tab id, one map per shadowed manager.
		 */
		private final Map<String, Activity> started = new HashMap<>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// An id is built and resumed only on its first start; later starts with that id reuse
			// the same activity and ignore the new intent.
			if (!started.containsKey(id))
				started.put(id, Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create().start().postCreate(null).resume().get());
			// TabHost puts this window's content into the tab.
			return started.get(id).getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// Null for an id that was never started.
			return started.get(id);
		}
	}

	@Test
	public void homeConnectsToTheSavedDeviceBeforeLiveOpensIt() {
		Context ctx = RuntimeEnvironment.getApplication();
		DBHandler db = DBHandler.open(ctx);
		db.deviceInsert("H20-0001", "H20-0001", 5445, "admin", "12345678", 4);
		db.close();
		WifiManager wifi = ctx.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Android reports the SSID in quotes; the home tab must still match it to the stored name
		// without them.
		shadowOf(info).setSSID("\"H20-0001\"");
		shadowOf(info).setLinkSpeed(54);
		shadowOf(wifi).setConnectionInfo(info);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TabHost tabs = main.getTabHost();
		// Six tabs, with home at index 0 and live at index 1.
		assertEquals(6, tabs.getTabWidget().getTabCount());
		TabMain home = (TabMain) main.getLocalActivityManager().getActivity("home");
		assertEquals("H20-0001", ((Spinner) home.findViewById(R.id.sp_main_device)).getSelectedItem());

		tabs.setCurrentTabByTag("live");
		// Before connecting, choosing live only shows a toast and leaves home selected; playback
		// is refused the same way.
		assertEquals(main.getString(R.string.WIFI_PLZ_CONNECT), ShadowToast.getTextOfLatestToast());
		assertEquals(0, tabs.getCurrentTab());
		tabs.setCurrentTabByTag("playback");
		assertEquals(0, tabs.getCurrentTab());

		home.findViewById(R.id.btn_main_connect).performClick();
		// Idling runs the work the click posts before the toast is read.
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.WIFI_CONNECT_SUCCESS), ShadowToast.getTextOfLatestToast());
		tabs.setCurrentTabByTag("live");
		assertEquals(1, tabs.getCurrentTab());
		assertEquals("H20-0001", SelectedDeviceInfor.device);
		assertTrue(main.getLocalActivityManager().getActivity("live") instanceof ChannelSelect);
		controller.pause().stop().destroy();
		// This static state outlives the activity, so it is cleared for later tests.
		TabMain.connection_info.is_connection = false;
		SelectedDeviceInfor.device = "";
	}
}
