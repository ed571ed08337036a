/*
 * Edits the first emergency text-message number. onCreate loads all five stored numbers into
 * phone_number, but only the first is shown in edit_number and only the first is saved back. When
 * the emergency flag from EmergencyXMLManager is on, the field is made unfocusable so it cannot be
 * typed into; otherwise the soft keyboard is toggled open. The OK handler stores the field text as
 * number one, hides the keyboard and closes.
 */
package com.tordetec.nguard.emergency;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tordetec.nguard.R;

public class TextMessageSetupActivity extends Activity{
	private Button btn_ok;
	private EditText edit_number;
	private EmergencyXMLManager xmlManager;
	/**
	 * Slots 0 to 4 hold loadTextNumber1 to loadTextNumber5 in order.
	 */
	private String phone_number[];
	private InputMethodManager immText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.textmessageactivity);
		
		xmlManager = new EmergencyXMLManager(this);
		
		btn_ok = (Button) findViewById(R.id.btn_textmessage);
		btn_ok.setOnClickListener(onBtnClick);
		
		immText = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);		
		
		phone_number = new String[5];
		phone_number[0] = xmlManager.loadTextNumber1();
		phone_number[1] = xmlManager.loadTextNumber2();
		phone_number[2] = xmlManager.loadTextNumber3();
		phone_number[3] = xmlManager.loadTextNumber4();
		phone_number[4] = xmlManager.loadTextNumber5();
		
		edit_number = (EditText) findViewById(R.id.edit_number1);
		
		boolean msg_emergency_check = xmlManager.loadEmergencyOn();
		Log.i("ftp2", "msg_emergency_check" + msg_emergency_check);
		// With emergency mode on, the stored number stays visible but cannot be edited, and no
		// keyboard is raised.
		if(msg_emergency_check == true){
			edit_number.setFocusable(false);
		}
		else{
			// This toggles rather than shows, so it opens the keyboard only if it is hidden at
			// this point.
			immText.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		edit_number.setText(phone_number[0]);
		
	}

	View.OnClickListener onBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			phone_number[0] = edit_number.getText().toString();
			xmlManager.saveTextNumber1(phone_number[0]);
			
			// A keyboard opened with SHOW_FORCED stays up until it is closed explicitly, so it is
			// hidden before the screen finishes.
			immText.hideSoftInputFromWindow(edit_number.getWindowToken(), 0);
			
			finish();
		}
		
	};

}
