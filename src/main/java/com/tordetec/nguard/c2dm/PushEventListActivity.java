/*
 * Shows the push event list screen by inflating its layout and keeping a reference to the list
 * view; no adapter is attached here.
 */
package com.tordetec.nguard.c2dm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.tordetec.nguard.R;

public class PushEventListActivity extends Activity{
	ListView	lv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushevnetlist);
		lv = (ListView)findViewById(R.id.EVENT_LIST);
	}
	
	
}
