/*
 * Lets the user edit camera recording settings (resolution, frame rate, quality and, in
 * two-channel mode, mirror) and writes them back to an INI-style settings file on the SD path that
 * OptionActivity holds. The layout is chosen at creation: a model name containing "H40-", or a
 * file-reported maximum of 4 channels, selects a four-channel screen with a channel spinner.
 * Otherwise a single-channel screen edits CH1, with mirror stored under CH2. In four-channel mode,
 * `sci` holds the working values per channel and `old_sci` holds the loaded copy, so saving can
 * detect changes. Any difference from the loaded values sets the shared `OptionActivity.is_change`
 * flag, which drives the save toast.
 */
package com.tordetec.nguard.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.tordetec.nguard.R;
import com.tordetec.nguard.util.UsbBroadcast;

public class VideoSetup extends Activity implements AdapterView.OnItemSelectedListener {
	/**
	 * Reader used for loading and for the existence checks in channelDivision; the two-channel
	 * save opens its own instances for writing.
	 */
	private SetupFile setupVideo = new SetupFile(OptionActivity.mSDpath,
			OptionActivity.fileName);
	private Button videoConfirmbtn, videoCancelbtn;
	private RadioGroup resolutionbtn, mirrorbtn;
	private Spinner channel_sp, frame_sp, quality_sp;
	/**
	 * Section names indexed by channel: position i of the channel spinner, `sci[i]` and
	 * `old_sci[i]` all refer to `chSection[i]`.
	 */
	private String[] chSection = { "CH1", "CH2", "CH3", "CH4" };
	private final String resolutionKey = "RESOLUTION";
	private final String framerateKey = "FRAMERATE";
	private final String qualityKey = "QUALITY";
	private final String mirrorKey = "MIRROR";
	private String resolutionStr, framerateStr, qualityStr, mirrorStr;
	private boolean isWiFi, isModel;
	/**
	 * Only allocated on the four-channel path; `sci` is edited as the user switches channels,
	 * while `old_sci` keeps the values as loaded.
	 */
	private SelectChannelInfo[] sci = new SelectChannelInfo[4];
	private SelectChannelInfo[] old_sci = new SelectChannelInfo[4];
	private String modelName;
	/**
	 * `maxChannel` stays 0 when the file has a MODEL entry, which is why the confirm handler tests
	 * `isModel` first. `old_selected_ch` is the channel whose values the widgets are currently
	 * showing.
	 */
	private int maxChannel = 0, old_selected_ch = 0;
	private UsbBroadcast videoBroad = new UsbBroadcast();
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must come before setContentView, which happens inside channelDivision, or the window
		// feature request fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			// Sets the content view and fills the widgets. It has to run before the button lookups
			// below, which need the chosen layout.
			channelDivision();
		} catch (Exception e) {
			e.printStackTrace();
		}

		videoConfirmbtn = (Button) this.findViewById(R.id.videoConfirmbutton);
		videoConfirmbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isModel) {
					if (modelName.indexOf("H40-") > -1) {
						Log.i("ji", "maxChannel : 4");
						// Copies the widgets into `sci` for the channel on screen. Without this,
						// edits made to the last-viewed channel would not reach the file.
						setCurrentInfo(old_selected_ch);
						save4CHVideoSetup();
						printToastMsg();
					} else {
						Log.i("ji", "maxChannel : 2");
						saveVideoSetup();
						printToastMsg();
					}
				} else {
					if (maxChannel == 4) {
						Log.i("ji", "maxChannel : 4");
						setCurrentInfo(old_selected_ch);
						save4CHVideoSetup();
						printToastMsg();
					} else {
						Log.i("ji", "maxChannel : 2");
						saveVideoSetup();
						printToastMsg();
					}
				}

				// Runs even if saving failed, because both save methods catch and print their own
				// exceptions.
				VideoSetup.this.finish();
			}
		});

		videoCancelbtn = (Button) this.findViewById(R.id.videoCancelbutton);
		videoCancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VideoSetup.this.finish();
			}
		});

	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View v, int position,
			long id) {
		// Keeps the edits of the channel being left, then shows the newly picked one. For example,
		// switching from CH1 (0) to CH3 (2) stores the widgets into `sci[0]`, then loads `sci[2]`.
		if (position >= 0) {
			setCurrentInfo(old_selected_ch);

			// In four-channel mode the "fullhd" button stands for 720x480 and "hd" for 360x240.
			// Any other stored text leaves the radio group as it was.
			if (sci[position].getResolution().equals("720x480") || sci[position].getResolution().equals("720X480"))
				resolutionbtn.check(R.id.fullhd_btn);
			else if (sci[position].getResolution().equals("360x240") || sci[position].getResolution().equals("360X240"))
				resolutionbtn.check(R.id.hd_btn);

			// Fallback when the stored frame rate is not a number. 25 selects spinner index 24.
			int frame_rate = 25;
			try {
				frame_rate = Integer.parseInt(sci[position].getframeRate());
			} catch (Exception e) {
			}

			// The frame list starts at "1", so the index is the rate minus one; "15" selects index
			// 14.
			frame_sp.setSelection(frame_rate - 1);

			// These file tokens are in the same order as the localized labels in `quality_sp`, so
			// their index is the spinner position.
			String qlist[] = { "STANDARD", "HIGH", "SUPER" };
			for (int i = 0; i < 3; i++) {
				if (sci[position].getQuality().equals(qlist[i]))
					quality_sp.setSelection(i);
			}
			
			old_selected_ch = position;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
	}

	/**
	 * Must run after setContentView, since it looks the widgets up in the current layout.
	 */
	public void initChannel() {
		resolutionbtn = (RadioGroup) this.findViewById(R.id.resolution_btn);
		mirrorbtn = (RadioGroup) this.findViewById(R.id.mirror_btn);

		// Thirty entries, so spinner position p holds rate p+1.
		String framelist[] = { "1", "2", "3", "4", "5", "6", "7", "8", "9",
				"10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
				"20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
				"30" };
		ArrayAdapter<String> frameAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, framelist);
		frameAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		frame_sp = (Spinner) this.findViewById(R.id.framerate);
		frame_sp.setAdapter(frameAdapter);

		// Only the spinner position is mapped to a file token; the label text is never written.
		String qualitylist[] = {
				this.getResources().getString(R.string.STANDARD_QUALITY),
				this.getResources().getString(R.string.HIGH_QUALITY),
				this.getResources().getString(R.string.SUPER_QUALITY) };
		ArrayAdapter<String> qualityAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, qualitylist);
		qualityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		quality_sp = (Spinner) this.findViewById(R.id.quality_spin);
		quality_sp.setAdapter(qualityAdapter);
	}

	/**
	 * Picks between the four-channel and two-channel screens, builds the widgets, then loads the
	 * current values.
	 */
	public void channelDivision() {
		isModel = setupVideo.checkSection("SYSTEM", "MODEL");
		Log.i("ji", "isModel : " + isModel);
		isWiFi = setupVideo.checkSection("WIFI", "TIMEOUT");
		Log.i("ji", "isWiFi : " + isWiFi);

		if (isModel) {
			modelName = setupVideo.getINI("SYSTEM", "MODEL").trim();
			Log.i("ji", "videosetup modelName : " + modelName);
			// Any occurrence of "H40-" in the trimmed model name selects four channels.
			if (modelName.indexOf("H40-") > -1) {
				// Allocated before get4CHVideoData, which calls setters on every element.
				for (int idx = 0; idx < sci.length; idx++) {
					sci[idx] = new SelectChannelInfo();
					old_sci[idx] = new SelectChannelInfo();
				}

				setContentView(R.layout.videosetup_4ch);
				String channellist[] = {
						this.getResources().getString(R.string.FRONT),
						this.getResources().getString(R.string.REAR),
						this.getResources().getString(R.string.LEFT),
						this.getResources().getString(R.string.RIGHT) };
				ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item,
						channellist);
				channelAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				channel_sp = (Spinner) this.findViewById(R.id.channel_spin);
				channel_sp.setAdapter(channelAdapter);
				channel_sp.setOnItemSelectedListener(this);

				initChannel();

				get4CHVideoData();
			} else {
				setContentView(R.layout.videosetup);
				initChannel();
				getVideoData();
			}
		} else {
			// Only reached when the file has no SYSTEM/MODEL entry.
			maxChannel = setupVideo.getMaxchannel();
			Log.i("vs", "getMaxchannel : " + maxChannel);

			if (maxChannel == 4) {

				for (int idx = 0; idx < sci.length; idx++) {
					sci[idx] = new SelectChannelInfo();
					old_sci[idx] = new SelectChannelInfo();
				}

				setContentView(R.layout.videosetup_4ch);
				String channellist[] = {
						this.getResources().getString(R.string.FRONT),
						this.getResources().getString(R.string.REAR),
						this.getResources().getString(R.string.LEFT),
						this.getResources().getString(R.string.RIGHT) };
				ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item,
						channellist);
				channelAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				channel_sp = (Spinner) this.findViewById(R.id.channel_spin);
				channel_sp.setAdapter(channelAdapter);
				channel_sp.setOnItemSelectedListener(this);

				initChannel();

				get4CHVideoData();
			} else {
				// Any value other than 4 is treated as 2, so the confirm handler takes the
				// single-channel save.
				maxChannel = 2;

				setContentView(R.layout.videosetup);
				initChannel();
				getVideoData();
			}
		}
	}

	public void getVideoData() {

		// Resolution, frame rate and quality come from CH1; mirror comes from CH2. These strings
		// are compared again in saveVideoSetup to detect changes.
		resolutionStr = setupVideo.getINI(chSection[0], resolutionKey);
		framerateStr = setupVideo.getINI(chSection[0], framerateKey);
		qualityStr = setupVideo.getINI(chSection[0], qualityKey);
		mirrorStr = setupVideo.getINI(chSection[1], mirrorKey);

		/**
		 * 해상도에 따른 라디오버튼 처리.
		 * */
		if (resolutionStr.trim().equals("1920X1080")
				|| resolutionStr.trim().equals("1920x1080"))
			resolutionbtn.check(R.id.fullhd_btn);
		else if (resolutionStr.trim().equals("1280X720")
				|| resolutionStr.trim().equals("1280x720"))
			resolutionbtn.check(R.id.hd_btn);

		/**
		 * mirror 에 대한 라디오버튼 처리.
		 * */
		if (mirrorStr.trim().equals("ON"))
			mirrorbtn.check(R.id.mirror_use);
		else if (mirrorStr.trim().equals("OFF"))
			mirrorbtn.check(R.id.mirror_not_use);

		/**
		 * framerate에 따른 스피너 처리.
		 * */
		for (int i = 1; i <= 30; i++) {
			String frameText = String.valueOf(i);
			// For example, a stored "20" matches at i = 20 and selects position 19. Text outside
			// "1".."30" leaves the spinner unchanged.
			if (framerateStr.trim().equals(frameText))
				frame_sp.setSelection(i - 1);
		}

		/**
		 * Quality 해상도에 따른 스피너 처리.
		 * */
		String qlist[] = { "STANDARD", "HIGH", "SUPER" };
		for (int i = 0; i < 3; i++) {
			if (qualityStr.trim().equals(qlist[i]))
				quality_sp.setSelection(i);
		}
	}

	/**
	 * Loads all four channels into `sci`, copies them into `old_sci`, then shows CH1, matching the
	 * initial `old_selected_ch` of 0.
	 */
	public void get4CHVideoData() {

		for (int idx = 0; idx < sci.length; idx++) {
			sci[idx].setResolution(setupVideo.getINI(chSection[idx],
					resolutionKey).trim());
			sci[idx].setframeRate(setupVideo.getINI(chSection[idx],
					framerateKey).trim());
			sci[idx]
					.setQuality(setupVideo.getINI(chSection[idx], qualityKey)
							.trim());

			// Kept apart from `sci` so save4CHVideoSetup can tell which values the user changed.
			old_sci[idx].setResolution(sci[idx].getResolution());
			old_sci[idx].setframeRate(sci[idx].getframeRate());
			old_sci[idx].setQuality(sci[idx].getQuality());

			Log.i("ji", "======================================== " + " "
					+ idx);
			Log.i("ji", "getResolution: " + sci[idx].getResolution());
			Log.i("ji", "getframeRate: " + sci[idx].getframeRate());
			Log.i("ji", "getQuality: " + sci[idx].getQuality());
		}

		if (sci[0].getResolution().equals("720x480")
				|| sci[0].getResolution().equals("720X480"))
			resolutionbtn.check(R.id.fullhd_btn);
		else if (sci[0].getResolution().equals("360x240")
				|| sci[0].getResolution().equals("360X240"))
			resolutionbtn.check(R.id.hd_btn);

		/**
		 * framerate에 따른 스피너 처리.
		 * */
		for (int i = 1; i <= 30; i++) {
			String frameText = String.valueOf(i);
			if (sci[0].getframeRate().equals(frameText))
				frame_sp.setSelection(i - 1);
		}

		/**
		 * Quality 해상도에 따른 스피너 처리.
		 * */
		String qlist[] = { "STANDARD", "HIGH", "SUPER" };
		for (int i = 0; i < 3; i++) {
			if (sci[0].getQuality().equals(qlist[i]))
				quality_sp.setSelection(i);
		}
	}

	/**
	 * Reads the widgets into `sci[ch]`. Any state other than "fullhd" checked, including no button
	 * checked, is stored as 360x240.
	 */
	public void setCurrentInfo(int ch) {
		String _resolution = "";
		if (resolutionbtn.getCheckedRadioButtonId() == R.id.fullhd_btn)
			_resolution = "720x480";
		else
			_resolution = "360x240";

		int framePosition = frame_sp.getSelectedItemPosition();
		// Stores the item text rather than the index; position 14 gives "15".
		String _frameRate = frame_sp.getItemAtPosition(framePosition)
				.toString();

		String _quality = "";
		int qualityPosition = quality_sp.getSelectedItemPosition();
		// Any position other than 0 or 1 is stored as SUPER.
		if (qualityPosition == 0)
			_quality = "STANDARD";
		else if (qualityPosition == 1)
			_quality = "HIGH";
		else
			_quality = "SUPER";

		sci[ch].setResolution(_resolution);
		sci[ch].setframeRate(_frameRate);
		sci[ch].setQuality(_quality);
	}

	/**
	 * Writes CH1 resolution, frame rate and quality, and CH2 mirror, from the widgets. It compares
	 * each value with the text loaded in getVideoData.
	 */
	public void saveVideoSetup() {
		try {
			String resolutionValue = "";
			/**
			 * 해상도 저장 RadioButton 구현.
			 * */
			if (resolutionbtn.getCheckedRadioButtonId() == R.id.fullhd_btn) {
				resolutionValue = "1920x1080";
				// In two-channel mode "fullhd" maps to 1920x1080 and "hd" to 1280x720. Each value
				// is written through a fresh SetupFile.
				SetupFile resolution = new SetupFile(OptionActivity.mSDpath,
						OptionActivity.fileName);
				resolution.setINI(chSection[0], resolutionKey, resolutionValue);
				// Only ever sets the shared flag to true; nothing here clears it.
				if (!resolutionStr.trim().equals(resolutionValue))
					OptionActivity.is_change = true;
			} else {
				resolutionValue = "1280x720";
				SetupFile resolution = new SetupFile(OptionActivity.mSDpath,
						OptionActivity.fileName);
				resolution.setINI(chSection[0], resolutionKey, resolutionValue);
				if (!resolutionStr.trim().equals(resolutionValue))
					OptionActivity.is_change = true;
			}
			/**
			 * 프레임 저장 Spinner 구현.
			 * */
			int framePosition = frame_sp.getSelectedItemPosition();
			String framerateValue = frame_sp.getItemAtPosition(framePosition)
					.toString();
			Log.i("vs", "Frame Rate Value : " + framerateValue);
			SetupFile frame = new SetupFile(OptionActivity.mSDpath,
					OptionActivity.fileName);
			frame.setINI(chSection[0], framerateKey, framerateValue);
			if (!framerateStr.trim().equals(framerateValue))
				OptionActivity.is_change = true;

			/**
			 * 화질 저장 Spinner 구현.
			 * */
			String qualityValue = "";
			int qualityPosition = quality_sp.getSelectedItemPosition();
			if (qualityPosition == 0)
				qualityValue = "STANDARD";
			else if (qualityPosition == 1)
				qualityValue = "HIGH";
			else
				qualityValue = "SUPER";

			Log.i("Quality Value", qualityValue);
			SetupFile quality = new SetupFile(OptionActivity.mSDpath,
					OptionActivity.fileName);
			quality.setINI(chSection[0], qualityKey, qualityValue);
			if (!qualityStr.trim().equals(qualityValue))
				OptionActivity.is_change = true;

			/**
			 * 거울모드 저장 RadioButton 구현.
			 * */
			if (mirrorbtn.getCheckedRadioButtonId() == R.id.mirror_use) {
				String mirrorValue = "ON";
				SetupFile mirror = new SetupFile(OptionActivity.mSDpath,
						OptionActivity.fileName);
				// Mirror lives in the CH2 section, unlike the other settings, which use CH1.
				mirror.setINI(chSection[1], mirrorKey, mirrorValue);
				if (!mirrorStr.trim().equals(mirrorValue))
					OptionActivity.is_change = true;
			} else {
				String mirrorValue = "OFF";
				SetupFile mirror = new SetupFile(OptionActivity.mSDpath,
						OptionActivity.fileName);
				mirror.setINI(chSection[1], mirrorKey, mirrorValue);
				if (!mirrorStr.trim().equals(mirrorValue))
					OptionActivity.is_change = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes all three keys for every channel, changed or not, through one SetupFile. The flag is
	 * raised if any value differs from the `old_sci` snapshot.
	 */
	public void save4CHVideoSetup() {
		try {
			SetupFile ini = new SetupFile(OptionActivity.mSDpath,
					OptionActivity.fileName);

			for (int idx = 0; idx < sci.length; idx++) {
				Log.i("ji", "================================== Index: "
						+ idx);
				Log.i("ji", "getResolution: " + sci[idx].getResolution());
				Log.i("ji", "getframeRate: " + sci[idx].getframeRate());
				Log.i("ji", "getQuality: " + sci[idx].getQuality());
				if (!sci[idx].getframeRate().equals(old_sci[idx].getframeRate()))
					OptionActivity.is_change = true;
				
				if (!sci[idx].getResolution().equals(old_sci[idx].getResolution()))
					OptionActivity.is_change = true;
				if (!sci[idx].getQuality().equals(old_sci[idx].getQuality()))
					OptionActivity.is_change = true;
				
				ini.setINI(chSection[idx], resolutionKey, sci[idx]
						.getResolution());
				ini.setINI(chSection[idx], framerateKey, sci[idx]
						.getframeRate());
				ini.setINI(chSection[idx], qualityKey, sci[idx].getQuality());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the save toast only when not in the WiFi setup flow and something was changed.
	 */
	public void printToastMsg() {
		if (!OptionActivity.is_wifi_setup) {
			if (OptionActivity.is_change)
				Toast.makeText(VideoSetup.this,
						getResources().getString(R.string.SAVE),
						Toast.LENGTH_SHORT).show();
		}

		Log.i("vs", "Is_WIFI_Setup : " + OptionActivity.is_wifi_setup);
		Log.i("vs", "Is_Change : " + OptionActivity.is_change);
	}

	/**
	 * Unmount 상태 동작
	 * */
	@Override
	protected void onResume() {
		super.onResume();
		// Lets `videoBroad` react to the SD card being ejected or mounted while this screen is
		// visible.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		registerReceiver(videoBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume. Unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two must stay balanced.
		unregisterReceiver(videoBroad);
	}
}
