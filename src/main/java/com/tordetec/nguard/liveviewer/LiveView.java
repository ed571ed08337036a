/*
 * Shows the live or playback video for a chosen device. There are four split slots when
 * SelectedDeviceInfor reports 4 channels or an "H40-" device, and two otherwise. onCreate first
 * stores the screen metrics in static fields, then builds one MySurfaceView per slot and sets the
 * title to playback or live. Tapping a slot selects it, and tapping the selected slot again moves
 * it into the full-screen container. Back moves it back. selected_split and
 * SelectedDeviceInfor.fullscreenMode are static and are shared with the surfaces. On 3G, with
 * ChannelSelect's ten-minute option on, the screen closes itself after ten minutes.
 */
package com.tordetec.nguard.liveviewer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordetec.nguard.R;
import com.tordetec.nguard.net.NetworkStatusCheck;

/**
 * 라이브 / 재생(PlayBack) 화면: 채널마다 MySurfaceView 하나를 보여준다.
 * DeviceActivity(라이브)와 ChannelSelect(라이브 또는 "PlayBackDate" extra 가 있는 재생)가 시작한다.
 */
public class LiveView extends Activity implements View.OnClickListener
{
	// MySurfaceView 가 surface 를 만들기 전에 읽는 값
	public static int DIP;
	public static int screenWidth;
	public static int screenHeight;
	public static int selected_split = 0;	// 선택된 surface 의 index (0..3)

	public static final long TEN_MIN = 10 * 60 * 1000;

	private MySurfaceView[] surfaces;
	private LinearLayout[] parents;			// 분할 화면에서 각 surface 가 들어가는 자리
	private LinearLayout split;				// surface2 또는 surface4
	private LinearLayout fullscreen;
	private TextView tv_title;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		DIP = dm.densityDpi;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		setContentView(R.layout.liveview);

		tv_title = (TextView) findViewById(R.id.title_live);
		fullscreen = (LinearLayout) findViewById(R.id.fullscreenlinear);
		Button btn_screenshot = (Button) findViewById(R.id.ptz_screenshot);
		btn_screenshot.setOnClickListener(this);

		int count;
		// indexOf == 0 means the device name starts with "H40-". Such devices get four slots even
		// when max_ch is not 4.
		if (SelectedDeviceInfor.max_ch == 4 || SelectedDeviceInfor.device.indexOf("H40-") == 0)
		{
			count = 4;
			split = (LinearLayout) findViewById(R.id.surface4);
			parents = new LinearLayout[] {
					(LinearLayout) findViewById(R.id.sur4_1), (LinearLayout) findViewById(R.id.sur4_2),
					(LinearLayout) findViewById(R.id.sur4_3), (LinearLayout) findViewById(R.id.sur4_4) };
			// Only one split layout stays visible. The other is hidden so it takes no space.
			findViewById(R.id.surface2).setVisibility(View.GONE);
		}
		else
		{
			count = 2;
			split = (LinearLayout) findViewById(R.id.surface2);
			parents = new LinearLayout[] {
					(LinearLayout) findViewById(R.id.sur2_1), (LinearLayout) findViewById(R.id.sur2_2) };
			findViewById(R.id.surface4).setVisibility(View.GONE);
		}
		split.setVisibility(View.VISIBLE);

		// Statics outlive earlier instances of this screen, so selection and full-screen mode are
		// reset for each new one.
		selected_split = 0;
		SelectedDeviceInfor.fullscreenMode = false;

		// In 4-split the width is halved, and in either split the height is halved. On a 1080×1920
		// screen this gives 540×960 for four slots and 1080×960 for two.
		int w = count == 4 ? screenWidth / 2 : screenWidth;
		int h = screenHeight / 2;
		surfaces = new MySurfaceView[count];
		try
		{
			for (int i = 0; i < count; i++)
			{
				surfaces[i] = new MySurfaceView(this, w, h, i, false);
				// Any UnsatisfiedLinkError thrown while building a surface is caught below before
				// the title and timer are set up.
				surfaces[i].getChannelNumber(i);	// 디코더 라이브러리 확인
				surfaces[i].setOnTouchListener(surfaceTouch);
				parents[i].addView(surfaces[i], new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			// JNI 라이브러리가 없으면 DeviceActivity.onResume 에서 메인 화면으로 돌아간다
			Log.e("LiveView", "JNI error: " + e.getMessage());
			ChannelSelect.JNI_ERR = true;
			// An empty array keeps onDestroy's loop from touching surfaces that were only partly
			// built.
			surfaces = new MySurfaceView[0];
			finish();
			return;
		}

		PlayBackDate pbDate = (PlayBackDate) getIntent().getSerializableExtra("PlayBackDate");
		// The playback title appears only when ChannelSelect is in playback mode and the extra is
		// present. Otherwise the live title is used.
		if (ChannelSelect.plabackMode && pbDate != null)
		{
			// The date fields are zero-padded, so hour 7 and minute 5 show as "07:05".
			tv_title.setText(getResources().getString(R.string.PLAYBACK) + " " + String.format("%04d/%02d/%02d %02d:%02d",
					pbDate.getYear(), pbDate.getMonth(), pbDate.getDay(), pbDate.getHour(), pbDate.getMinute()));
		}
		else
		{
			tv_title.setText(getResources().getString(R.string.LIVEVIEW) + " " + SelectedDeviceInfor.device);
		}

		// 3G 에서 10분 제한 옵션 (ChannelSelect 의 체크박스)
		NetworkStatusCheck netStatus = new NetworkStatusCheck(this);
		// The check runs once, here; a later switch between Wi-Fi and 3G does not start or cancel
		// the timer.
		if (ChannelSelect.ten_min_cheker && netStatus.get3GConnected())
		{
			// TEN_MIN is 600000 ms. The callback is removed in onDestroy.
			handler.postDelayed(tenMinExit, TEN_MIN);
		}
	}

	/**
	 * Runs on the main thread through handler, so it can show the toast and finish directly.
	 */
	Runnable tenMinExit = new Runnable()
	{
		public void run()
		{
			Toast.makeText(LiveView.this, R.string.TEN_MIN_EXIT, Toast.LENGTH_LONG).show();
			finish();
		}
	};

	View.OnTouchListener surfaceTouch = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent ev)
		{
			// Only the first finger-down counts, and only in split mode. A tap on another slot
			// only moves the selection, so two taps on the same slot are needed to go full screen.
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !SelectedDeviceInfor.fullscreenMode)
			{
				int idx = ((MySurfaceView) v).getIndex();
				if (idx == selected_split)
					setFullscreen(true);	// 선택된 surface 를 한 번 더 누르면 전체 화면
				else
					selected_split = idx;
			}
			return false;	// 확대/이동은 MySurfaceView 가 처리
		}
	};

	/** 선택된 surface 만 전체 화면으로 보이거나 분할 화면으로 되돌린다 */
	public void setFullscreen(boolean on)
	{
		// A view can have only one parent, so the surface is detached from its current container
		// before it is added to the other one.
		MySurfaceView sv = surfaces[selected_split];
		((ViewGroup) sv.getParent()).removeView(sv);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if (on)
		{
			split.setVisibility(View.GONE);
			fullscreen.addView(sv, lp);
			fullscreen.setVisibility(View.VISIBLE);
			// In full screen the surface gets the whole display size. On the way back it gets its
			// slot's current size, and its zoom and pan are reset.
			sv.setFullscreenflag(true, screenWidth, screenHeight);
		}
		else
		{
			fullscreen.setVisibility(View.GONE);
			parents[selected_split].addView(sv, lp);
			split.setVisibility(View.VISIBLE);
			sv.setFullscreenflag(false, parents[selected_split].getWidth(), parents[selected_split].getHeight());
			sv.resetScaleAndTranselate();
		}
		// The touch listener and onBackPressed read this flag, so it is set only after the move is
		// finished.
		SelectedDeviceInfor.fullscreenMode = on;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ptz_screenshot)
		{
			// The screenshot always comes from the selected slot, which in full-screen mode is the
			// one on display.
			surfaces[selected_split].capture();
		}
	}

	@Override
	public void onBackPressed()
	{
		// In full-screen mode Back first returns to the split view. A second Back leaves the
		// screen.
		if (SelectedDeviceInfor.fullscreenMode)
			setFullscreen(false);
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removing the pending callback stops the ten-minute exit from firing after the screen is
		// gone.
		handler.removeCallbacks(tenMinExit);
		// surface 의 render thread 종료
		for (MySurfaceView sv : surfaces)
		{
			if (sv != null)
				sv.surfaceDestroyed(sv.getHolder());
		}
		// Cleared so the next screen that reads this static does not start in full-screen mode.
		SelectedDeviceInfor.fullscreenMode = false;
	}
}
