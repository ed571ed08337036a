/*
 * Opens single screens straight from their intents on Robolectric and checks what they show and
 * store. It covers the camera edit form against its database row, the empty event list and the
 * remote setup web page. It also covers the card setup screens, which read and rewrite
 * setup/setup.ini on a folder mounted as a removable volume. Each screen goes through its
 * lifecycle and is destroyed before the next checks.
 */
package com.tordetec.nguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordetec.nguard.c2dm.PushEventListActivity;
import com.tordetec.nguard.liveviewer.DeviceModify_Activity;
import com.tordetec.nguard.liveviewer.RemoteSetup;
import com.tordetec.nguard.sdsetup.MemoryInfo;
import com.tordetec.nguard.sdsetup.OptionActivity;
import com.tordetec.nguard.sdsetup.SupportCenter;
import com.tordetec.nguard.sdsetup.VersionInfo;
import com.tordetec.nguard.sdsetup.WiFiSetup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreensByIntentTest {
	/**
	 * Holds the folder used as the memory card; it is removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// OptionActivity keeps is_change in a static field, so it is cleared for the next test.
		OptionActivity.is_change = false;
	}

	private static String text(Activity a, int id) {
		// Works for any TextView, EditText included, and returns its text as a plain string.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void deviceModifyShowsTheStoredCameraAndSavesItsRow() {
		DBHandler db = DBHandler.open(app);
		db.deviceInsert("NGUARD_CAM", "127.0.0.1", 5445, "admin", "1111", 2);
		db.close();
		// The device_name extra picks which stored row the form loads.
		ActivityController<DeviceModify_Activity> c = Robolectric.buildActivity(DeviceModify_Activity.class,
				new Intent(app, DeviceModify_Activity.class).putExtra("device_name", "NGUARD_CAM")).setup();
		DeviceModify_Activity screen = c.get();
		assertEquals("NGUARD_CAM", text(screen, R.id.et_dev_name));
		assertEquals("127.0.0.1", text(screen, R.id.et_ip_addr));
		assertEquals("5445", text(screen, R.id.et_port));
		assertEquals("admin", text(screen, R.id.et_site_id));
		assertEquals("1111", text(screen, R.id.et_site_passwd));

		((EditText) screen.findViewById(R.id.et_ip_addr)).setText("");
		// An empty address is refused with the DEVICE_ADD_ERR_2 toast, and the screen stays open.
		screen.findViewById(R.id.btn_modify).performClick();
		assertEquals(app.getString(R.string.DEVICE_ADD_ERR_2), ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.et_ip_addr)).setText("127.0.0.2");
		((EditText) screen.findViewById(R.id.et_port)).setText("21");
		((EditText) screen.findViewById(R.id.et_site_passwd)).setText("2222");
		screen.findViewById(R.id.btn_modify).performClick();
		assertEquals(app.getString(R.string.EDIT_COMPLETE), ShadowToast.getTextOfLatestToast());
		// A valid save finishes the screen.
		assertTrue(screen.isFinishing());
		c.pause().stop().destroy();

		db = DBHandler.open(app);
		// The name is unchanged, so the row is found by it; the first four columns are read as
		// address, port, user and password.
		Cursor row = db.getDeviceInfo("NGUARD_CAM");
		assertEquals("127.0.0.2 21 admin 2222", row.getString(0) + " " + row.getInt(1) + " " + row.getString(2) + " " + row.getString(3));
		row.close();
		db.close();
	}

	@Test
	public void theEventListIsEmpty() {
		ActivityController<PushEventListActivity> list = Robolectric.buildActivity(PushEventListActivity.class).setup();
		ListView events = list.get().findViewById(R.id.EVENT_LIST);
		// A screen that sets no adapter also counts as empty.
		assertEquals(0, events.getAdapter() == null ? 0 : events.getAdapter().getCount());
		list.pause().stop().destroy();
	}

	/** A phone's WebView hands out zoom controls while zoom is on; Robolectric's gives none. */
	@Implements(WebView.class)
	public static class ZoomingWebView extends ShadowWebView {
		@Implementation
		protected View getZoomControls() {
			// A new, unattached View on every call.
			return new View(RuntimeEnvironment.getApplication());
		}
	}

	@Test
	@Config(shadows = ZoomingWebView.class)
	public void remoteSetupLoadsTheGivenPage() {
		String url = "http://127.0.0.1/setup.html";
		ActivityController<RemoteSetup> page = Robolectric.buildActivity(RemoteSetup.class, new Intent().putExtra(RemoteSetup.INTENT_KEY_URL, url)).setup();
		WebView web = page.get().findViewById(R.id.WEB_VEIW);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Robolectric's WebView loads nothing and calls no client callbacks, so the end of loading
		// is signalled by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// Once the page has finished, the progress view must be gone.
		assertEquals(View.GONE, page.get().findViewById(R.id.WEB_VIEW_PROGRESS).getVisibility());
		page.pause().stop().destroy();
	}

	@Test
	public void setupScreensShowAndWriteTheCardsSetupFile() throws Exception {
		File card = tmp.newFolder("card");
		new File(card, "setup").mkdirs();
		File ini = new File(card, "setup/setup.ini");
		// VERSION 1021234 must show as v1.02 and TIMEOUT 60 must select the H1 entry; the screens
		// below read the other values.
		Files.writeString(ini.toPath(), "[SYSTEM]\nVERSION = 1021234\n[WIFI]\nTIMEOUT = 60\n[STORAGE]\nPARTITION = A\n");
		// Registered as a mounted removable volume, so the setup screens find the folder as the
		// card.
		DeviceTestSupport.insertCard(card, "SD card");
		// Native libraries are loaded before the setup screens, as at app start-up.
		new RtspLibManager(app).loadRtspLib();
		// OptionActivity stays open while the other screens run and is destroyed last.
		ActivityController<OptionActivity> option = Robolectric.buildActivity(OptionActivity.class).setup();

		ActivityController<VersionInfo> version = Robolectric.buildActivity(VersionInfo.class).setup();
		assertEquals("v1.02", text(version.get(), R.id.firm_ver_txt));
		version.pause().stop().destroy();

		ActivityController<WiFiSetup> wifi = Robolectric.buildActivity(WiFiSetup.class).setup();
		Spinner timeout = wifi.get().findViewById(R.id.wifi_spin);
		assertEquals(app.getString(R.string.H1), timeout.getSelectedItem());
		// Entry 3 must be saved as the exact line TIMEOUT =120, with no space after the equals
		// sign.
		timeout.setSelection(3);
		wifi.get().findViewById(R.id.wifiConfirmbutton).performClick();
		assertTrue(wifi.get().isFinishing());
		assertEquals(app.getString(R.string.SAVE), ShadowToast.getTextOfLatestToast());
		assertTrue(Files.readAllLines(ini.toPath()).contains("TIMEOUT =120"));
		wifi.pause().stop().destroy();

		ActivityController<MemoryInfo> memory = Robolectric.buildActivity(MemoryInfo.class).setup();
		// Only the form of the size and mode texts is checked, not their values.
		assertTrue(text(memory.get(), R.id.memory_size_txt).contains(" / "));
		assertTrue(text(memory.get(), R.id.memory_mode_txt).startsWith(app.getString(R.string.MODE_DRIVE) + ": "));
		memory.get().findViewById(R.id.memoryConfirmbutton).performClick();
		assertTrue(memory.get().isFinishing());
		memory.pause().stop().destroy();

		ActivityController<SupportCenter> support = Robolectric.buildActivity(SupportCenter.class).setup();
		// The ini holds no contact data, so these texts come from the app itself.
		assertEquals("http://www.support.example", text(support.get(), R.id.home_txt));
		assertEquals("0000-0000", text(support.get(), R.id.tel_txt));
		support.pause().stop().destroy();
		option.pause().stop().destroy();
	}
}
