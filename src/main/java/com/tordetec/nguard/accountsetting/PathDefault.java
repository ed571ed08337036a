/*
 * Offers to reset the save folder to the default location, which is the external storage root plus
 * "/" plus the app name. onCreate builds that path and shows it. OK creates the folder, stores the
 * path through SetupXMLManager and closes the screen. Cancel only closes it, and the stored
 * preference is left as it was.
 */
package com.tordetec.nguard.accountsetting;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tordetec.nguard.R;

import java.io.File;

/**
 * 저장 폴더를 기본 경로로 되돌리는 화면
 */
public class PathDefault extends Activity implements View.OnClickListener {

	private TextView defaultMsg;
	private TextView defaultPath;
	private Button okBtn, cancelBtn;
	private String path;
	private SetupXMLManager setupXMLManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pathdefault);
		setupXMLManager = new SetupXMLManager(this);
		// This is the same value that SetupXMLManager.loadSavePath returns when no path has been
		// saved, so choosing OK makes that default explicit.
		path = setupXMLManager.getDefaultSavePath() + "/" + getResources().getString(R.string.app_name);

		defaultMsg = (TextView) findViewById(R.id.defaultmsg);
		defaultMsg.setText(R.string.MY_FOLDER_PATH);
		defaultPath = (TextView) findViewById(R.id.defaulpath);
		defaultPath.setText(path);

		okBtn = (Button) findViewById(R.id.okbutton);
		okBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancelbutton);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okbutton:
			// mkdirs also creates any missing parent folders. The path is saved on the next line
			// whatever mkdirs returns.
			new File(path).mkdirs();
			// The write is a synchronous commit, so screens that read loadSavePath after this one
			// closes will see the new folder.
			setupXMLManager.saveSavePath(path);
			Toast.makeText(this, R.string.SAVE_CHANGED, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case R.id.cancelbutton:
			finish();
			break;
		}
	}
}
