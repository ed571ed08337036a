package com.tordetec.nguard.liveviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordetec.nguard.DBHandler;
import com.tordetec.nguard.R;
import com.tordetec.nguard.RtspLibManager;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.cloud.CloudDeviceList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private Context ctx;

	/** The phone's display surface: Robolectric's surface holder gives no canvas, this one draws into a bitmap. */
	static class BitmapHolder extends ShadowHolderBase {
		/**
		 * Fixed 320x240, the same size getSurfaceFrame reports.
		 */
		final Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		volatile int posted;
		/**
		 * Each lock returns a new Canvas over the same bitmap, so a frame drawn earlier stays
		 * visible until it is drawn over.
		 */
		public Canvas lockCanvas() { return new Canvas(screen); }
		public void unlockCanvasAndPost(Canvas canvas) { posted++; }
	}

	abstract static class ShadowHolderBase implements SurfaceHolder {
		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		/**
		 * The dirty rectangle is ignored; the whole bitmap is locked.
		 */
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 240); }
		/**
		 * No real Surface exists, so callers get null here.
		 */
		public Surface getSurface() { return null; }
	}

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The app is pointed at the local machine before any activity starts.
		new SetupXMLManager(ctx).saveDeviceIP("127.0.0.1");
		new RtspLibManager(ctx).loadRtspLib();
		SelectedDeviceInfor.device = "";
		// Two channels by default; openChannelSelect raises this to four.
		SelectedDeviceInfor.max_ch = 2;
		SelectedDeviceInfor.fullscreenMode = false;
		ChannelSelect.plabackMode = false;
		ChannelSelectXMLMgr pref = new ChannelSelectXMLMgr(ctx);
		pref.saveXML_3GChekerOption(false);
		// Wi-Fi by default, so only the tests that switch to mobile data see the mobile-data
		// checks.
		onNetwork(ConnectivityManager.TYPE_WIFI);
		ChannelSelect.ten_min_cheker = false;
		ChannelSelect.JNI_ERR = false;
		LiveView.selected_split = 0;
	}

	private void saveDevice(String name, String ssidOnPhone) {
		DBHandler db = DBHandler.open(ctx);
		// The stored device has two channels, so its live view is expected to use the two-split
		// layout.
		db.deviceInsert(name, "192.168.254.1", 5445, "admin", "12345678", 2);
		db.close();
		WifiManager wifi = ctx.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Platform SSIDs are reported inside quotes; whether this matches the stored name decides
		// whether a Wi-Fi change is needed.
		shadowOf(info).setSSID("\"" + ssidOnPhone + "\"");
		shadowOf(info).setLinkSpeed(54);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Starts the surfaces as the window would, drawing into bitmap holders. */
	private static BitmapHolder[] startSurfaces(MySurfaceView[] views) {
		BitmapHolder[] holders = new BitmapHolder[views.length];
		for (int i = 0; i < views.length; i++) {
			holders[i] = new BitmapHolder();
			// The view's holder field is replaced before the callbacks run, so drawing goes into
			// the bitmap.
			ReflectionHelpers.setField(views[i], "mHolder", holders[i]);
			// The callbacks are the ones the view registered on Robolectric's fake holder; calling
			// surfaceCreated on each stands in for the window creating the surface.
			for (SurfaceHolder.Callback cb : shadowOf(views[i]).getFakeSurfaceHolder().getCallbacks())
				cb.surfaceCreated(views[i].getHolder());
		}
		return holders;
	}

	private static MySurfaceView[] surfaces(LiveView live, int... parents) {
		MySurfaceView[] views = new MySurfaceView[parents.length];
		for (int i = 0; i < parents.length; i++)
			views[i] = (MySurfaceView) ((ViewGroup) live.findViewById(parents[i])).getChildAt(0);
		return views;
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds, then asserts, so a timeout fails the test
		// instead of hanging.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void liveVideoFromTheDeviceListAndAScreenshotOfTheSelectedChannel() throws Exception {
		saveDevice("NG-1234", "NG-1234");
		ActivityController<DeviceActivity> devices = Robolectric.buildActivity(DeviceActivity.class,
				new Intent(ctx, DeviceActivity.class).putExtra("FTP_List", false)).setup();
		ListView list = devices.get().findViewById(R.id.list);
		shadowOf(list).performItemClick(0);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(devices.get()).getNextStartedActivity();
		assertEquals(LiveView.class.getName(), started.getComponent().getClassName());

		ActivityController<LiveView> controller = Robolectric.buildActivity(LiveView.class, started).setup();
		LiveView live = controller.get();
		MySurfaceView[] views = surfaces(live, R.id.sur2_1, R.id.sur2_2);
		// Only the two-channel surfaces are filled; the four-split layout stays empty.
		assertEquals(0, ((ViewGroup) live.findViewById(R.id.sur4_1)).getChildCount());
		BitmapHolder[] holders = startSurfaces(views);
		for (MySurfaceView v : views)
			waitFor(() -> v.drawCount >= 3);
		// A copy is taken because the holder's bitmap keeps changing while threads draw.
		Bitmap frame = holders[0].screen.copy(Bitmap.Config.ARGB_8888, false);
		int drawn = views[0].drawCount;
		// Two more draws must change the picture from the copied frame.
		waitFor(() -> views[0].drawCount >= drawn + 2);
		assertFalse("the picture moves", frame.sameAs(holders[0].screen));

		// select the rear camera, take its screenshot
		long clockBefore = new ImageCapture(live).getDvrSeconds();
		views[1].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Touching the second surface selects split 1.
		assertEquals(1, LiveView.selected_split);
		live.findViewById(R.id.ptz_screenshot).performClick();
		File dir = new File(new SetupXMLManager(live).loadSavePath(), "screenshot");
		// Done means one file exists and the capture flag is cleared, so the JPEG is complete
		// before it is read.
		waitFor(() -> dir.list() != null && dir.list().length == 1 && !((ImageCapture) ReflectionHelpers.getField(views[1], "imgCapture")).captureFlag);
		long clockAfter = new ImageCapture(live).getDvrSeconds();
		File shot = dir.listFiles()[0];
		SimpleDateFormat name = new SimpleDateFormat("yyyyMMdd_HHmmss");
		name.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The first 15 characters are yyyyMMdd_HHmmss, for example 20241005_101502, read as GMT
		// and turned into seconds.
		long shotSeconds = name.parse(shot.getName().substring(0, 15)).getTime() / 1000;
		assertTrue(shot.getName(), shotSeconds >= clockBefore && shotSeconds <= clockAfter && shot.getName().endsWith("_1.jpg"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		Bitmap jpeg = BitmapFactory.decodeFile(shot.getPath(), o);
		assertNotNull(jpeg);
		// The JPEG keeps the stream size of channel 1, not the on-screen view size.
		assertEquals(views[1].getWidth(1), jpeg.getWidth());
		assertEquals(views[1].getHeight(1), jpeg.getHeight());

		controller.pause().stop().destroy();
		// Destroying LiveView must end each surface's drawing thread.
		for (MySurfaceView v : views)
			assertFalse(v.canvasThread.isAlive());
		devices.pause().stop().destroy();
	}

	@After
	public void tearDown() {
		// Removes the clock file that the playback test makes the camera write.
		new File(System.getenv("NGUARD_DEVICE_DIR"), "clock").delete();
	}

	private void onNetwork(int type) {
		// Reports a connected network of the given type, Wi-Fi or mobile, as the phone's active
		// one.
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void aWifiThatCannotComeUpShowsTheFailureAndNoLiveView() {
		// The phone is on another access point, so the app has to switch Wi-Fi to reach the
		// camera.
		saveDevice("NG-1234", "OTHER-AP");
		WifiManager wifi = ctx.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(false);
		// The radio cannot be turned on, so the switch fails.
		ReflectionHelpers.setField(shadowOf(wifi), "wifiModifiable", false);	// the radio stays off
		// the playback tab opens the device list without the FTP_List extra: live mode
		ActivityController<DeviceActivity> devices = Robolectric.buildActivity(DeviceActivity.class).setup();
		shadowOf((ListView) devices.get().findViewById(R.id.list)).performItemClick(0);
		ShadowLooper.idleMainLooper();
		assertEquals(ctx.getString(R.string.WIFI_CONNECT_FAIL2), ShadowToast.getTextOfLatestToast());
		// On failure a toast is shown and no live view is started.
		assertNull(shadowOf(devices.get()).getNextStartedActivity());
		devices.pause().stop().destroy();
	}

	private ActivityController<ChannelSelect> openChannelSelect() {
		// The statics are set before the activity is built, so its setup sees a four-channel
		// H40-0001.
		SelectedDeviceInfor.device = "H40-0001";
		SelectedDeviceInfor.max_ch = 4;
		return Robolectric.buildActivity(ChannelSelect.class).setup();
	}

	@Test
	public void channelSelectionOpensLiveAndFourChannels() throws Exception {
		ActivityController<ChannelSelect> select = openChannelSelect();
		assertEquals("H40-0001", ((TextView) select.get().findViewById(R.id.tv_device)).getText().toString());
		select.get().findViewById(R.id.btn_slt_ch).performClick();
		Intent started = shadowOf(select.get()).getNextStartedActivity();
		assertEquals(LiveView.class.getName(), started.getComponent().getClassName());

		ActivityController<LiveView> controller = Robolectric.buildActivity(LiveView.class, started).setup();
		LiveView live = controller.get();
		// The title joins the LIVEVIEW string, a space and the device name.
		assertEquals(ctx.getString(R.string.LIVEVIEW) + " H40-0001", ((TextView) live.findViewById(R.id.title_live)).getText().toString());
		MySurfaceView[] views = surfaces(live, R.id.sur4_1, R.id.sur4_2, R.id.sur4_3, R.id.sur4_4);
		startSurfaces(views);
		for (MySurfaceView v : views)
			waitFor(() -> v.drawCount >= 2);

		// touch the selected surface again: it alone fills the screen; Back returns to the four
		views[2].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		views[2].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ViewGroup full = live.findViewById(R.id.fullscreenlinear);
		// After the second touch the surface is moved into fullscreenlinear and the four-split
		// layout is hidden.
		assertTrue(SelectedDeviceInfor.fullscreenMode);
		assertEquals(views[2], full.getChildAt(0));
		assertEquals(ViewGroup.GONE, live.findViewById(R.id.surface4).getVisibility());
		live.onBackPressed();
		assertFalse(SelectedDeviceInfor.fullscreenMode);
		// Back returns the surface to its own cell and does not close the activity.
		assertEquals(views[2], ((ViewGroup) live.findViewById(R.id.sur4_3)).getChildAt(0));
		assertFalse(live.isFinishing());
		controller.pause().stop().destroy();
		for (MySurfaceView v : views)
			assertFalse(v.canvasThread.isAlive());
		select.pause().stop().destroy();
	}

	@Test
	public void aStreamThatChangesOnlyItsHeightIsShotAtItsNewSize() throws Exception {
		ActivityController<ChannelSelect> select = openChannelSelect();
		select.get().findViewById(R.id.btn_slt_ch).performClick();
		ActivityController<LiveView> controller = Robolectric.buildActivity(LiveView.class, shadowOf(select.get()).getNextStartedActivity()).setup();
		LiveView live = controller.get();
		MySurfaceView[] views = surfaces(live, R.id.sur4_1, R.id.sur4_2, R.id.sur4_3, R.id.sur4_4);
		// the host's graphics set up their buffer access on first use, which four surface threads at once can break
		Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).copyPixelsFromBuffer(java.nio.ByteBuffer.allocate(2));
		startSurfaces(views);
		waitFor(() -> views[1].drawCount >= 2);
		views[1].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// the second surface's stream turns from 320x240 to 320x180
		views[1].SetIndex(3);
		int drawn = views[1].drawCount;
		// The screenshot is taken only after two draws at the new size.
		waitFor(() -> views[1].drawCount >= drawn + 2);
		live.findViewById(R.id.ptz_screenshot).performClick();
		File dir = new File(new SetupXMLManager(live).loadSavePath(), "screenshot");
		waitFor(() -> dir.list() != null && dir.list().length == 1 && !((ImageCapture) ReflectionHelpers.getField(views[1], "imgCapture")).captureFlag);
		Bitmap jpeg = BitmapFactory.decodeFile(dir.listFiles()[0].getPath());
		assertEquals(views[1].getWidth(1), views[1].getWidth(3));
		// The JPEG must use index 3's size; the width check before it shows that only the height
		// differs.
		assertEquals(views[1].getWidth(3) + "x" + views[1].getHeight(3), jpeg.getWidth() + "x" + jpeg.getHeight());
		controller.pause().stop().destroy();
		select.pause().stop().destroy();
	}

	@Test
	public void playbackOnMobileDataAsksFirstThenSetsTheDeviceClockAndShowsTheDate() throws Exception {
		onNetwork(ConnectivityManager.TYPE_MOBILE);
		// The camera writes its clock file here, so the directory must exist.
		new File(System.getenv("NGUARD_DEVICE_DIR")).mkdirs();
		ActivityController<ChannelSelect> select = openChannelSelect();
		Spinner type = select.get().findViewById(R.id.SP_PLAYTYPE);
		// Spinner item 1 is playback, as the PLAYBACK title checked below shows.
		type.setSelection(1);
		ShadowLooper.idleMainLooper();
		select.get().findViewById(R.id.btn_slt_ch).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// On mobile data the start button first asks with the ALERT_3G dialog; its neutral button
		// goes on.
		assertEquals(ctx.getString(R.string.ALERT_3G), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();

		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 9 is October; PlayBackDate reports 10.
		date.updateDate(2024, 9, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 15);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		long clock = Long.parseLong(new String(Files.readAllBytes(
				new File(System.getenv("NGUARD_DEVICE_DIR"), "clock").toPath())).trim());
		long picked = LocalDateTime.of(2024, 10, 5, 10, 15).toEpochSecond(ZoneOffset.UTC);
		// The clock must fall within the picked minute, from 10:15:00 up to but not including
		// 10:16:00 UTC.
		assertTrue(clock + " vs " + picked, clock >= picked && clock < picked + 60);
		Intent started = shadowOf(select.get()).getNextStartedActivity();
		// The picked date travels to LiveView as a serializable extra.
		PlayBackDate pb = (PlayBackDate) started.getSerializableExtra("PlayBackDate");
		assertEquals(10, pb.getMonth());
		ActivityController<LiveView> controller = Robolectric.buildActivity(LiveView.class, started).setup();
		assertEquals(ctx.getString(R.string.PLAYBACK) + " 2024/10/05 10:15",
				((TextView) controller.get().findViewById(R.id.title_live)).getText().toString());
		controller.pause().stop().destroy();
		select.pause().stop().destroy();
	}

	@Test
	public void onMobileDataWithTheTenMinuteOptionLiveViewEndsAfterTenMinutes() {
		onNetwork(ConnectivityManager.TYPE_MOBILE);
		new ChannelSelectXMLMgr(ctx).saveXML_3GChekerOption(true);
		ActivityController<ChannelSelect> select = openChannelSelect();
		// With mobile data and the saved option, ChannelSelect turns the ten-minute check on.
		assertTrue(ChannelSelect.ten_min_cheker);
		ActivityController<LiveView> controller = Robolectric.buildActivity(LiveView.class).setup();
		// Robolectric's clock moves nine minutes without real waiting; one more minute must end
		// the live view with the TEN_MIN_EXIT toast.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
		assertFalse(controller.get().isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(controller.get().isFinishing());
		assertEquals(ctx.getString(R.string.TEN_MIN_EXIT), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		select.pause().stop().destroy();
	}

	@Test
	public void theCloudListShowsItsCamerasAndOpensChannelSelectForTheTappedOne() throws Exception {
		ActivityController<CloudDeviceList> controller = Robolectric.buildActivity(CloudDeviceList.class).setup();
		CloudDeviceList cloud = controller.get();
		// The list arrives through posted main-thread work, so each poll runs the looper before
		// checking for the adapter.
		waitFor(() -> { ShadowLooper.idleMainLooper(); return cloud.getListAdapter() != null; });
		ListView list = cloud.getListView();
		// Robolectric does not lay out lists, so the rows are created here before getChildAt can
		// read them.
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("제목없음_1", ((TextView) list.getChildAt(1).findViewById(R.id.textrow)).getText().toString());
		shadowOf(list).performItemClick(1);
		assertEquals(ChannelSelect.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
		// The tapped row fills the selected device name and port before ChannelSelect starts.
		assertEquals("제목없음_1", SelectedDeviceInfor.device);
		assertEquals(5445, SelectedDeviceInfor.port);
		controller.pause().stop().destroy();
	}
}
