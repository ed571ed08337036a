/*
 * Lets the user pick one of four storage partition values, A to D, shown as radio buttons, and
 * writes the choice back to the settings file through SetupFile. onCreate reads the current
 * STORAGE/PARTITION entry into storageStr and checks the matching button. onClick keeps the four
 * buttons exclusive and, on confirm, calls saveStorageSetup before finishing. saveStorageSetup
 * compares the new value with storageStr and raises the shared static flags on OptionActivity when
 * they differ. Between onResume and onPause a UsbBroadcast receiver listens for media mount and
 * eject events.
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
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.tordetec.nguard.R;
import com.tordetec.nguard.util.UsbBroadcast;

public class StorageSetup extends Activity implements View.OnClickListener {
	
	private String storageStr;							// 프로그램실행초기에 ini파일의 PARTITION에 저장되어 있던 값
	private RadioButton radiobtn1;
	private RadioButton radiobtn2;
	private RadioButton radiobtn3;
	private RadioButton radiobtn4;
    private Button storageConfirmbtn;
    private Button storageCancelbtn;
    private String storageSection = "STORAGE";			// ini 그룹이름
    private String partitionKey = "PARTITION";			// ini PARTITION 키이름
	/**
	 * Built at field initialisation, so OptionActivity.mSDpath and fileName must already be set
	 * before this activity is created; it serves only the read in onCreate, while each save opens
	 * its own SetupFile.
	 */
	private SetupFile setupStorage = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	
	// 저장장치 마운트/제거 이벤트 수신
	private UsbBroadcast storageBroad = new UsbBroadcast();
		
	@Override
	protected void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		
    	setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );// 세로 방향고정
    	requestWindowFeature(Window.FEATURE_NO_TITLE);						  // 메뉴 타이틀바 표시안함
    	setContentView(R.layout.storagesetup);
    	
    	// When the settings file is missing, none of the setup below runs and no listeners are
    	// attached, so no button on the screen reacts.
    	if(!OptionActivity.optioniniFile.exists()){
    		Log.i("ji", "OptionActivity.optioniniFile.exists() : " + OptionActivity.optioniniFile.exists());
    	} else {
        	try {
        		radiobtn1 = (RadioButton)findViewById(R.id.aa);
        		radiobtn2 = (RadioButton)findViewById(R.id.bb);
        		radiobtn3 = (RadioButton)findViewById(R.id.cc);
        		radiobtn4 = (RadioButton)findViewById(R.id.dd);
        		
        		storageConfirmbtn = (Button)findViewById(R.id.storageConfirmbutton);
        		storageCancelbtn = (Button)findViewById(R.id.storageCancelbutton);
        		
        		radiobtn1.setOnClickListener(this);
        		radiobtn2.setOnClickListener(this);
        		radiobtn3.setOnClickListener(this);
        		radiobtn4.setOnClickListener(this);
        		storageConfirmbtn.setOnClickListener(this);
        		storageCancelbtn.setOnClickListener(this);
        		
        		// Starting with all four cleared means a stored value other than A to D leaves
        		// nothing selected.
        		radiobtn1.setChecked(false);
    			radiobtn2.setChecked(false);
    			radiobtn3.setChecked(false);
    			radiobtn4.setChecked(false);
    			
    			storageStr = setupStorage.getINI(storageSection, partitionKey);
    			
    			Log.i("Setup Storage", storageStr);
    			// Trimming tolerates surrounding spaces, so a stored " B " checks the second
    			// button; a null value throws inside the try and the catch leaves all four
    			// unchecked.
    			if(storageStr.trim().equals("A")){
        			radiobtn1.setChecked(true);
        		}else if(storageStr.trim().equals("B")){
        			radiobtn2.setChecked(true);
        		}else if(storageStr.trim().equals("C")){
        			radiobtn3.setChecked(true);
        		}else if(storageStr.trim().equals("D")){
        			radiobtn4.setChecked(true);
        		}
        		
            	} catch (Exception e) {
    			e.printStackTrace();
            	}
    		}
	}
	
	@Override
	public void onClick(View v) {
		// Clearing the other three by hand keeps at most one button checked, which
		// saveStorageSetup relies on; for example, tapping bb while aa is checked leaves only bb
		// checked.
		switch(v.getId()){
			case R.id.aa:
				if(radiobtn1.isChecked()){
					radiobtn2.setChecked(false);
					radiobtn3.setChecked(false);
					radiobtn4.setChecked(false);
				}
				break;
				
			case R.id.bb:
				if(radiobtn2.isChecked()){
					radiobtn1.setChecked(false);
					radiobtn3.setChecked(false);
					radiobtn4.setChecked(false);
				}
				break;
			
			case R.id.cc:
				if(radiobtn3.isChecked()){
					radiobtn1.setChecked(false);
					radiobtn2.setChecked(false);
					radiobtn4.setChecked(false);
				}
				break;
		
			case R.id.dd:
				if(radiobtn4.isChecked()){
					radiobtn1.setChecked(false);
					radiobtn2.setChecked(false);
					radiobtn3.setChecked(false);
				}
				break;
				
			// Saving comes before finish so that any setResult call is made while the activity can
			// still deliver it.
			case R.id.storageConfirmbutton:
				
				saveStorageSetup();
				finish();
				
	            break;
	        case R.id.storageCancelbutton:
	        
	        	finish();
	        	
	            break;
		 }
	}
	
	public void saveStorageSetup(){
		try{
			String partitionValue;
			
			// Buttons are tested in order A to D; if none is checked, the else branch still writes
			// D.
			if(radiobtn1.isChecked()){
				partitionValue = "A";
				SetupFile partition = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				partition.setINI(storageSection, partitionKey, partitionValue);
			}else if(radiobtn2.isChecked()){
				partitionValue = "B";
				SetupFile partition = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				partition.setINI(storageSection, partitionKey, partitionValue);
			}else if(radiobtn3.isChecked()){
				partitionValue = "C";
				SetupFile partition = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				partition.setINI(storageSection, partitionKey, partitionValue);
			}else {
				partitionValue = "D";
				SetupFile partition = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				partition.setINI(storageSection, partitionKey, partitionValue);
			}
			
			// storageStr holds the value read in onCreate: reading "A" and saving "C" sets both
			// flags, while saving the same letter leaves them untouched.
			if(!storageStr.trim().equals(partitionValue)){
    			OptionActivity.is_change = true;
    			OptionActivity.is_reboot = true;
    			
    			// RESULT_OK is reported only when the wifi setup flag is set; otherwise the caller
    			// gets no result from this screen.
    			if (OptionActivity.is_wifi_setup == true) {
    				setResult(RESULT_OK);
    			}
    		}
    		
    		// is_change is a shared static, so the toast also shows when an earlier screen set it,
    		// even if the partition did not change here.
    		if (OptionActivity.is_wifi_setup == false && OptionActivity.is_change == true) {
    			Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
    		}
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onResume()
    {
    	super.onResume();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Intent.ACTION_MEDIA_EJECT);
    	filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount and eject intents carry a file URI, so without this data scheme the filter
        // would not match them.
        filter.addDataScheme("file");
    	
    	registerReceiver(storageBroad, filter); 
    	
    }
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Registering in onResume and unregistering in onPause keeps the pair balanced;
    	// unregistering a receiver that was never registered would throw.
    	unregisterReceiver(storageBroad);
	}
	
}
