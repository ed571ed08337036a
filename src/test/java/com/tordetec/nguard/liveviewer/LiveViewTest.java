package com.tordetec.nguard.liveviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tordetec.nguard.DBHandler;
import com.tordetec.nguard.R;
import com.tordetec.nguard.RtspLibManager;
import com.tordetec.nguard.accountsetting.SetupXMLManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private Context ctx;

	/** The phone's display surface: Robolectric's surface holder gives no canvas, this one draws into a bitmap. */
	static class BitmapHolder extends ShadowHolderBase {
		final Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		volatile int posted;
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
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 240); }
		public Surface getSurface() { return null; }
	}

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		new SetupXMLManager(ctx).saveDeviceIP("127.0.0.1");
		new RtspLibManager(ctx).loadRtspLib();
		SelectedDeviceInfor.device = "";
		SelectedDeviceInfor.max_ch = 2;
		SelectedDeviceInfor.fullscreenMode = false;
		ChannelSelect.plabackMode = false;
		ChannelSelect.ten_min_cheker = false;
		ChannelSelect.JNI_ERR = false;
		LiveView.selected_split = 0;
	}

	private void saveDevice(String name, String ssidOnPhone) {
		DBHandler db = DBHandler.open(ctx);
		db.deviceInsert(name, "192.168.254.1", 5445, "admin", "12345678", 2);
		db.close();
		WifiManager wifi = ctx.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"" + ssidOnPhone + "\"");
		shadowOf(info).setLinkSpeed(54);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Starts the surfaces as the window would, drawing into bitmap holders. */
	private static BitmapHolder[] startSurfaces(MySurfaceView[] views) {
		BitmapHolder[] holders = new BitmapHolder[views.length];
		for (int i = 0; i < views.length; i++) {
			holders[i] = new BitmapHolder();
			ReflectionHelpers.setField(views[i], "mHolder", holders[i]);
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
		assertEquals(0, ((ViewGroup) live.findViewById(R.id.sur4_1)).getChildCount());
		BitmapHolder[] holders = startSurfaces(views);
		for (MySurfaceView v : views)
			waitFor(() -> v.drawCount >= 3);
		Bitmap frame = holders[0].screen.copy(Bitmap.Config.ARGB_8888, false);
		int drawn = views[0].drawCount;
		waitFor(() -> views[0].drawCount >= drawn + 2);
		assertFalse("the picture moves", frame.sameAs(holders[0].screen));

		// select the rear camera, take its screenshot
		long clockBefore = new ImageCapture(live).getDvrSeconds();
		views[1].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(1, LiveView.selected_split);
		live.findViewById(R.id.ptz_screenshot).performClick();
		File dir = new File(new SetupXMLManager(live).loadSavePath(), "screenshot");
		waitFor(() -> dir.list() != null && dir.list().length == 1 && !((ImageCapture) ReflectionHelpers.getField(views[1], "imgCapture")).captureFlag);
		long clockAfter = new ImageCapture(live).getDvrSeconds();
		File shot = dir.listFiles()[0];
		SimpleDateFormat name = new SimpleDateFormat("yyyyMMdd_HHmmss");
		name.setTimeZone(TimeZone.getTimeZone("GMT"));
		long shotSeconds = name.parse(shot.getName().substring(0, 15)).getTime() / 1000;
		assertTrue(shot.getName(), shotSeconds >= clockBefore && shotSeconds <= clockAfter && shot.getName().endsWith("_1.jpg"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		Bitmap jpeg = BitmapFactory.decodeFile(shot.getPath(), o);
		assertNotNull(jpeg);
		assertEquals(views[1].getWidth(1), jpeg.getWidth());
		assertEquals(views[1].getHeight(1), jpeg.getHeight());

		controller.pause().stop().destroy();
		for (MySurfaceView v : views)
			assertFalse(v.canvasThread.isAlive());
		devices.pause().stop().destroy();
	}
}
