package com.tordetec.nguard.c2dm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;

import com.tordetec.nguard.GCMIntentService;
import com.tordetec.nguard.R;

public class ShowMessageActivity extends Activity {
	// Shared across instances; a new dialog is only built when none is showing.
	public static AlertDialog pushDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before any content is added, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 없애고. 필수..!!
		
		Vibrator vibe = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
        long st = 1000;
        
        // Vibrates for one second on every creation, even when a dialog is already showing.
        vibe.vibrate(st);
		
		// The message is read from GCMIntentService's static fields only when the dialog is built.
		if(pushDialog==null) {
		pushDialog = new AlertDialog.Builder(this) 
		
        // 다이얼로그 제목
        .setTitle(getResources().getString(R.string.app_name))
        // 다이얼로그 세부 메시지
        .setMessage("["+GCMIntentService.pushDeviceName+"] "+GCMIntentService.event_info_msg)
        // 뱃지 아이콘
        .setIcon(R.drawable.icon)
        
        // 버튼로직 설정1.
        .setNeutralButton(getResources().getString(R.string.RUN), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) 
            { 
                // 확인을 클릭했을때 처리
            	finish(); 
            	// Clearing the shared reference lets the next push build a fresh dialog.
            	pushDialog = null;
            }
        })
        

        // 버튼로직 설정2.
        .setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) 
            { 
                // 취소를 클릭했을때 처리
            	finish(); 
            	pushDialog = null;
            }
        })
        
        // 설정된 다이얼로그 생성
        .show();	// show()를 통해 바로 화면에 출력
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels and clears the dialog so it doesn't outlive this activity's window and the next
		// instance can show its own.
		if(pushDialog != null) {
			pushDialog.cancel();
			pushDialog = null;
		}
	}
}
