/*
 * Lets the user rename the save folder under a fixed parent path. The caller passes the parent as
 * the "aspath" extra and the current folder name as "asfolder". onCreate shows both. OK trims the
 * name, makes sure the directory exists or can be created, stores the joined path through
 * SetupXMLManager and closes the screen. On failure it shows a toast and stays open. Cancel closes
 * the screen and saves nothing.
 */
package com.tordetec.nguard.accountsetting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordetec.nguard.R;

import java.io.File;

/**
 * 저장 폴더 변경 화면: 상위 경로(aspath)를 보여주고 폴더 이름(asfolder)을 고친다
 */
public class SavePath extends Activity implements View.OnClickListener {

	private TextView titleText;
	private TextView savePathTxt;
	private EditText savePathEdit;
	private Button okBtn, cancelBtn;
	private String path;
	private SetupXMLManager setupXMLManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savepath);
		setupXMLManager = new SetupXMLManager(this);

		Intent intent = getIntent();
		// aspath is joined to the folder name with no separator, so it has to end with "/" for the
		// folder to land inside it. For example, "/sdcard/" + "Videos" gives "/sdcard/Videos".
		path = intent.getStringExtra("aspath");
		String folder = intent.getStringExtra("asfolder");

		titleText = (TextView) findViewById(R.id.titletext);
		titleText.setText(R.string.MY_FOLDER_PATH);
		savePathTxt = (TextView) findViewById(R.id.savePathtxt);
		savePathTxt.setText(path);
		savePathEdit = (EditText) findViewById(R.id.savePathedit);
		savePathEdit.setText(folder);

		okBtn = (Button) findViewById(R.id.okbutton);
		okBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancelbutton);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okbutton: {
			// Trimming means a name made only of spaces becomes "" and is rejected below.
			String folder = savePathEdit.getText().toString().trim();
			// An existing directory is accepted as is. Otherwise mkdirs must succeed before
			// anything is saved.
			File dir = new File(path + folder);
			// 폴더 이름이 없거나 폴더를 만들 수 없으면 그대로 둔다
			if (folder.equals("") || (!dir.isDirectory() && !dir.mkdirs())) {
				Toast.makeText(this, R.string.FAILED_SAVE, Toast.LENGTH_SHORT).show();
				break;
			}
			// The same concatenation that was checked above is stored, so the saved path is always
			// a directory that exists at this moment.
			setupXMLManager.saveSavePath(path + folder);
			Toast.makeText(this, R.string.SAVE_CHANGED, Toast.LENGTH_SHORT).show();
			finish();
		}
			break;
		case R.id.cancelbutton:
			finish();
			break;
		}
	}
}
