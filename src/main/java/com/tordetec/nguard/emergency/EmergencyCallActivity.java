/*
 * Lets the user view and edit the single phone number the emergency service dials, kept through
 * EmergencyXMLManager. onCreate loads the saved number into the text field. Pressing the button
 * writes the field back, hides the keyboard and closes the screen. While the saved on/off flag is
 * true, the field is made non-focusable, so it cannot take typed input.
 */
package com.tordetec.nguard.emergency;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tordetec.nguard.R;

public class EmergencyCallActivity extends Activity{
    private Button btn_ok;
    
    private EditText edt_number;
    
    private EmergencyXMLManager xmlManager;
    
    private InputMethodManager imm;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.emergencycallactivity);
        xmlManager = new EmergencyXMLManager(EmergencyCallActivity.this);
        
        btn_ok = (Button)findViewById(R.id.btn_emergency_call);
        
        btn_ok.setOnClickListener(onClickOK);
        
        edt_number = (EditText)findViewById(R.id.edt_phone_number);
        
        String number = xmlManager.loadCallNumber();
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean call_emergency_check = xmlManager.loadEmergencyOn();
        Log.i("ftp2", "call_emergency_check"+ call_emergency_check);
        // The keyboard is forced open only when the service is off. When the service is on, the
        // field is locked instead, so only one of these two branches ever applies.
        if(call_emergency_check){
        	edt_number.setFocusable(false);
        }else{
        	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        edt_number.setText(number);
        
        
    }
    
    OnClickListener onClickOK = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The field is saved exactly as typed, including an empty string. The service and the
            // setup screen both treat an empty call number as having no number to dial.
            String number = edt_number.getText().toString();
            // 긴급 응답 서비스 전화번호를 저장한다.
            xmlManager.saveCallNumber(number);
            // The keyboard may have been forced open in onCreate, so it is hidden here before
            // finish() so it does not stay on screen after the activity closes.
            imm.hideSoftInputFromWindow(edt_number.getWindowToken(), 0);
            finish();
        }
    };
}
