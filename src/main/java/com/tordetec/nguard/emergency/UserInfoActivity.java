/*
 * Edits the car number and user name stored through EmergencyXMLManager. onCreate loads both
 * values into their fields, and the OK handler reads the fields back, saves both, hides the
 * keyboard and closes. When the emergency flag is on, both fields are made unfocusable so the
 * shown values cannot be typed over; otherwise the soft keyboard is toggled open. Both values are
 * saved on every OK press, even when nothing changed.
 */
package com.tordetec.nguard.emergency;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tordetec.nguard.R;

public class UserInfoActivity extends Activity{

	private EmergencyXMLManager xmlManager;
	private Button btn_ok;
	private EditText edt_car_number;
	private EditText edt_user_name;
	private InputMethodManager immUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfoactivity);
		
		xmlManager = new EmergencyXMLManager(this);
		btn_ok = (Button) findViewById(R.id.btn_usserinfo);
		edt_car_number = (EditText) findViewById(R.id.edt_car_number);
		edt_user_name = (EditText) findViewById(R.id.edt_user_name);
		
		immUser = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		
		boolean user_emergency_check = xmlManager.loadEmergencyOn();
		Log.i("ftp2", "user_emergency_check" + user_emergency_check);
		// Only focus is removed, so the fields still show the stored text set further down.
		if(user_emergency_check == true){
			edt_car_number.setFocusable(false);
			edt_user_name.setFocusable(false);
		}else{
			// A toggle, so it opens the keyboard only if it is currently hidden.
			immUser.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		
		btn_ok.setOnClickListener(onClickOK);
		
		String number = xmlManager.loadCarNumber();
		String name = xmlManager.loadUserName();
		edt_car_number.setText(number);
		edt_user_name.setText(name);
	}
	
	
	View.OnClickListener onClickOK = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Both values are read before either save, so each field's text at the moment of the
			// press is what gets stored.
			Editable enumber = edt_car_number.getText();
			Editable ename = edt_user_name.getText();
			
			String number = enumber.toString();
			String name = ename.toString();
			xmlManager.saveCarNumber(number);		
			xmlManager.saveUserName(name);
			
			
			// The keyboard was forced open, so it must be hidden explicitly; both fields share
			// this window, so either token would do.
			immUser.hideSoftInputFromWindow(edt_car_number.getWindowToken(), 0);
			immUser.hideSoftInputFromWindow(edt_user_name.getWindowToken(), 0);	
			
			finish();
		}
	};

}
