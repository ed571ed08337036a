/*
 * Lists stored device names in a multiple-choice list and deletes the checked ones after the user
 * confirms. The list is rebuilt from DBHandler.selectDevice on every resume and after each delete.
 * A device whose push flag is 1 is kept and makes the delete report failure; every other checked
 * device is removed from the database and its saved SSID is deleted through WiFiScan. The database
 * handle opened in onCreate is closed in onDestroy together with the cursor.
 */
package com.tordetec.nguard.liveviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.tordetec.nguard.DBHandler;
import com.tordetec.nguard.R;
import com.tordetec.nguard.ftpfileview.WiFiScan;

import java.util.ArrayList;

public class DeviceDelete extends Activity
{
	private ListView     lv;
	private Cursor       deviceNameCursor;
	private DBHandler    dbHandler;
	
	private Button    btn_Delete;		
	
	private WiFiScan wifi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);				
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	

		setContentView(R.layout.devicedelete);

		setTitle(getResources().getString(R.string.DELETE_DEVICE));
		
		dbHandler = DBHandler.open(this);
		lv = (ListView) findViewById(R.id.listdelete);	
		btn_Delete = (Button) findViewById(R.id.btn_delete);
		
		btn_Delete.setOnClickListener(mClickLisetener);
		
		wifi = new WiFiScan(this);
	}	
	
	/**
	 * Names are collected first, using checked ids as positions, which holds because an
	 * ArrayAdapter's item id is its position. Returns -1 if any checked device had push set, else
	 * 0, and the others are still deleted: with 3 checked and one pushed, two are deleted and -1
	 * is returned.
	 */
	public int deleteRow()
	{
		int ret = 0;
		long[] checkItemIdx = lv.getCheckItemIds();
		ArrayList<String> checkedItemName = new ArrayList<String>();

		for(int i=0; i<checkItemIdx.length; i++)
		{
			Object o = lv.getItemAtPosition((int)checkItemIdx[i]);						
			checkedItemName.add(o.toString());
		}		
		
		for(int i=0; i<checkedItemName.size(); i++)
		{			
			String deviceName = checkedItemName.get(i); 
			Cursor c = dbHandler.selectPushFlag(deviceName);
			
			// A name with no matching row is skipped without changing the result.
			if(c.moveToFirst())
			{
				int columnIdx = c.getColumnIndex("push");				
				if(c.getInt(columnIdx) == 1) 
				{					
					ret = -1;
				}				
				else
				{
					dbHandler.deviceDeleteLow(deviceName);
					wifi.deleteSSID(deviceName);
				}
			}
			if(c != null) c.close();
		}
		return ret;
		
	}
	

	/**
	 * Column 1 of the cursor holds the device name. On an empty table moveToFirst fails and
	 * getString throws CursorIndexOutOfBoundsException, which closes the screen, for example after
	 * the last device is deleted.
	 */
	public void listviewContent()
	{		
		try
		{
			// The old cursor is closed before a new one replaces it.
			if(deviceNameCursor != null) 
				deviceNameCursor.close();
			deviceNameCursor = null;
			deviceNameCursor = dbHandler.selectDevice();
			deviceNameCursor.moveToFirst();

			ArrayList<String> arrlist = new ArrayList<String>();

			do
			{
				String s = deviceNameCursor.getString(1);		
				arrlist.add(s);
				Log.i("cs", "========" + s + "==========");
			}
			while (deviceNameCursor.moveToNext());			

			ArrayAdapter<String> sAdapter  =
			new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, arrlist);			

			lv.setAdapter(sAdapter);
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);		
		}
		catch(CursorIndexOutOfBoundsException e)
		{
			finish();
		}		
	} 
	
	private void deleteCheck()
	{
		new AlertDialog.Builder(DeviceDelete.this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(getResources().getString(R.string.DELETE_QUESTION))
		.setNeutralButton(getResources().getString(R.string.OK), 
				new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which) 
			{
				if(deleteRow() == -1)
				{
					errorDialog(getResources().getString(R.string.DELETE_FAIL)
							, getResources().getString(R.string.DELETE_FAIL_MSG));				
				}
				// The list is refreshed even after a failure, so devices that were deleted
				// disappear.
				listviewContent();
			}
		}
		).setNegativeButton(getResources().getString(R.string.CANCEL), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {	

			} 
		}).show();
	}
	
	private void errorDialog(String title, String msg)
	{
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(msg)
		.setNeutralButton(getResources().getString(R.string.OK), 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		}).show();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(deviceNameCursor != null) 
			deviceNameCursor.close();
		if(dbHandler != null) 
			dbHandler.close();
		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		listviewContent();
	}  
	
	View.OnClickListener mClickLisetener = new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v) 
		{
			// An empty list or no checked device shows an error instead of the confirmation
			// dialog.
			if(lv.getCount() <= 0)
			{
				errorDialog(getResources().getString(R.string.app_name)
						, getResources().getString(R.string.NOT_DELETE));
			}
			else
			{
				long[] checkItemIdx = lv.getCheckItemIds();

				if(checkItemIdx.length <= 0)
				{
					errorDialog(getResources().getString(R.string.app_name)
							, getResources().getString(R.string.NO_DEVICE));
				}
				else
				{
					deleteCheck();
				}
			}
		}
	};
}
