/*
 * Shows the firmware version string, read from the shared setup file section under the key
 * FW_VERSION, in a text view; this screen writes nothing back.
 */
package com.tordetec.nguard.albasetup;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.tordetec.nguard.R;
import com.tordetec.nguard.sdsetup.SetupFile;

public class AlbaVersionInfo extends Activity {
	private TextView firmVersion;
	private SetupFile setupAlbaVersion = new SetupFile(AlbaOptionActivity.mSDpath, AlbaOptionActivity.fileName);
	private String albaVersionSection = AlbaOptionActivity.albaSection;

	private String fw_version = "FW_VERSION";
	protected void onCreate(Bundle savedInstance ){
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.albaversioninfo);
		
		firmVersion = (TextView)findViewById(R.id.firm_ver_txt);
		// Read once in onCreate, so the text does not update while the screen stays open.
		String fw_versionStr = setupAlbaVersion.getINI(albaVersionSection, fw_version);
		firmVersion.setText(fw_versionStr);
		
	}
}
