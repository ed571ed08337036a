/*
 * Shows a portrait-only support screen with the app name, the installed version name, and help
 * text joined from the homepage and phone-number string resources. Everything is set once in
 * onCreate and is never refreshed afterwards.
 */
package com.tordetec.nguard.about;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.tordetec.nguard.R;

// 앱 이름, 버전, 고객 지원 정보
public class About_Activity extends Activity {
	private TextView tv_title;
	private TextView tv_name;
	private TextView tv_version;
	private TextView tv_help;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to come before
		// the layout is set; requesting it later throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.about);

		tv_title = (TextView) findViewById(R.id.titletextView);
		tv_name = (TextView) findViewById(R.id.appname);
		tv_version = (TextView) findViewById(R.id.appver);
		tv_help = (TextView) findViewById(R.id.help);

		// If the package lookup fails this stays empty, and the version line then reads just "v".
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		tv_title.setText(R.string.SUPPORT_Info);
		tv_name.setText(R.string.app_name);
		tv_version.setText("v" + version);
		// The homepage and phone number are shown on two lines, joined by a newline.
		tv_help.setText(getResources().getString(R.string.HOMEPAGE) + "\n" + getResources().getString(R.string.QA_TEL));
	}
}
