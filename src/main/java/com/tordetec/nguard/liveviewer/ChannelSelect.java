/*
 * Shows the selected device's connection details and lets the user pick live view or playback and
 * a limited number of the 16 channel toggles. The spinner sets how many channels may be checked
 * and sets the shared playback flag. Each toggle click recounts the checked channels, copies them
 * into SelectedDeviceInfor.ch and disables the rest once the limit is reached. The select button
 * fills in a default selection when nothing is checked, may warn on a 3G connection, then starts
 * LiveView directly or, for playback, chains a date dialog and a time dialog first. The 3G
 * checkbox option is read from preferences on resume and written back on pause.
 */
package com.tordetec.nguard.liveviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.tordetec.nguard.R;
import com.tordetec.nguard.net.NetworkStatusCheck;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ChannelSelect extends Activity implements View.OnClickListener
{
	/**
	 * Heap threshold in megabytes: with a 48 MB heap, 48 < 60, so playback is held to one channel.
	 */
	public static final int DEFAULT_HEAP_SIZE = 60;

	/**
	 * Public static flags, so their values stay visible to other classes after this activity
	 * finishes.
	 */
	public static boolean ONE_CHANNEL_MODE = false;
	public static boolean JNI_ERR = false;

	private TextView tv_Device;
	private TextView tv_Ip;
	private TextView tv_id;
	private TextView tv_Port;
	private TextView tv_password;

	private TextView tv_channel;
	private TextView tv_playtype;

	public static final int PLAYTYPE_PLAYBACK = 0;
	public static final int PLAYTYPE_LIVEVIEW = 1;

	/**
	 * Set by the spinner (true at position 1, false at position 0) and again when a playback time
	 * is chosen; nextActivity branches on it.
	 */
	public static boolean plabackMode = false;

	private Spinner sp_playtype;
	private Button btn_select;
	private CheckBox cheker;

	private LinearLayout toggle_parent;

	/**
	 * Copy of the checkbox state, written on resume and on pause and persisted through
	 * ChannelSelectXMLMgr.
	 */
	public static boolean ten_min_cheker = false;

	private ChannelSelectXMLMgr xmlMgr;

	private Calendar calDateTime = Calendar.getInstance();
	private PlayBackDate pbDate = new PlayBackDate();

	private NetworkStatusCheck netStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle(getResources().getString(R.string.CONNECTION_INFO));


		setContentView(R.layout.channelselect);

		xmlMgr = new ChannelSelectXMLMgr(this);

		cheker = (CheckBox) findViewById(R.id.checker);

		tv_label_device = (TextView) findViewById(R.id.tv_label_device);

		tv_Device = (TextView) findViewById(R.id.tv_device);
		tv_Ip = (TextView) findViewById(R.id.tv_ip);
		tv_id = (TextView) findViewById(R.id.tv_id);
		tv_Port = (TextView) findViewById(R.id.tv_port);		
		tv_password = (TextView) findViewById(R.id.tv_pass);

		btn_select = (Button) findViewById(R.id.btn_slt_ch);

		tv_playtype = (TextView) findViewById(R.id.TV_PLAYTYPE);
		tv_playtype.setVisibility(View.INVISIBLE);

		tv_channel = (TextView) findViewById(R.id.tv_select_ch);
		tv_channel.setVisibility(View.INVISIBLE);

		sp_playtype = (Spinner) findViewById(R.id.SP_PLAYTYPE);
		sp_playtype.setVisibility(View.INVISIBLE);

		toggle_parent = (LinearLayout) findViewById(R.id.PANEL_CHANNEL_SELETER);

		int[] arr = {	
				R.id.ch1, R.id.ch2, R.id.ch3, R.id.ch4,
				R.id.ch5, R.id.ch6, R.id.ch7, R.id.ch8,
				R.id.ch9, R.id.ch10, R.id.ch11, R.id.ch12,
				R.id.ch13, R.id.ch14, R.id.ch15, R.id.ch16
		};

		// All 16 toggles share one listener that enforces the selection limit.
		for(int i =0; i<16; i++)
		{
			tg[i] = (ToggleButton) findViewById(arr[i]);
			tg[i].setOnClickListener(toggleClick);
			tg[i].setVisibility(View.INVISIBLE);		
		}

		// maxMemory is in bytes, so dividing by 1024*1024 gives megabytes: 67108864 bytes gives
		// 64.
		heapSize = Runtime.getRuntime().maxMemory() / (1024*1024);
		Log.i("heap", "Heap size = "+ heapSize + " MB");

		tv_Device.setText(SelectedDeviceInfor.device);
		tv_Ip.setText(SelectedDeviceInfor.ip);
		tv_Port.setText(""+SelectedDeviceInfor.port);
		tv_id.setText(SelectedDeviceInfor.id);
		tv_password.setText(SelectedDeviceInfor.pass);

		btn_select.setOnClickListener(this);

		ArrayList<String> spArrayList = new ArrayList<String>();
		spArrayList.add(getResources().getString(R.string.LIVEVIEW));
		spArrayList.add(getResources().getString(R.string.PLAYBACK));  

		ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, spArrayList);

		aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sp_playtype.setAdapter(aAdapter);
		sp_playtype.setOnItemSelectedListener(sp_select);


		// A package name containing "one" caps both live view and playback at one channel.
		if(this.getPackageName().indexOf("one") != -1)
			ONE_CHANNEL_MODE = true;

		// InitDecoder is native; if its library cannot be linked, the error is caught, JNI_ERR is
		// raised and the activity finishes instead of crashing.
		if(init_count <= 0)
		{		
			try{
				InitDecoder();
				init_count++;			
			}catch(UnsatisfiedLinkError e){				
				JNI_ERR = true;
				finish();
			}
			netStatus = new NetworkStatusCheck(this);
		}		
	}

	public int getDisplayWidth()
	{
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();			
		return dis.getWidth();
	}

	/**
	 * Every selection change unchecks and re-enables all toggles, so a selection made under one
	 * limit never carries over into a mode with a smaller limit.
	 */
	AdapterView.OnItemSelectedListener sp_select = new AdapterView.OnItemSelectedListener() 
	{
		@Override
		public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) 
		{			
			Log.i("cs", "SPINNER POS : " + pos);			
			
			for(int i =0; i<tg.length; i++)
			{
				tg[i].setChecked(false);	
				tg[i].setEnabled(true);
			}			

			if(pos == 0)
			{
				toggle_select_length = 4;
				
				if(ONE_CHANNEL_MODE == true) toggle_select_length = 1; 
				
				plabackMode = false;
			}

			// Playback drops the limit to 1 on a small heap or in one-channel mode; otherwise the
			// previous limit, such as 4 from live view, stays in force.
			if(pos == 1)
			{
				if(heapSize < DEFAULT_HEAP_SIZE || ONE_CHANNEL_MODE == true) toggle_select_length = 1;

				plabackMode = true;				
			}			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) 
		{
		}
	};

	/**
	 * Maximum number of toggles that may be checked at once.
	 */
	private int toggle_select_length = 4;

	View.OnClickListener toggleClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Log.i("cs", "toggle click");
			// Counting also rewrites SelectedDeviceInfor.ch from the toggle states.
			int s = getSeletedNumberOfChannels();

			Log.i("cs", s+"");

			// s > limit-1 means the limit is reached: with a limit of 4 and 4 checked, the 12
			// unchecked toggles are disabled, while the checked ones stay enabled so they can be
			// unchecked.
			if( s > (toggle_select_length-1) )	
			{			
				for(int i =0; i<tg.length; i++)
				{
					if(!tg[i].isChecked()) tg[i].setEnabled(false);
					else tg[i].setEnabled(true);
				}				
			}
			else
			{
				for(int i =0; i<tg.length; i++)
					tg[i].setEnabled(true);
			}
		}
	};
	
	int init_count = 0;

	long heapSize = 0;

	private ToggleButton[] tg = new ToggleButton[16];

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.btn_slt_ch:

			int s = getSeletedNumberOfChannels();
			// With nothing checked, a default is filled in. Playback on a heap under 60 MB checks
			// channel 1 only; otherwise the first four are checked (only the first in one-channel
			// mode), and the rest are disabled.
			if(s == 0)
			{
				if(plabackMode == true && heapSize < DEFAULT_HEAP_SIZE)
				{
					tg[0].setChecked(true);

					for(int i =1; i<16; i++) tg[i].setEnabled(false);
				}
				else
				{
					if(ONE_CHANNEL_MODE == false)
					{
						for(int i =0; i<16; i++)
						{
							if(i < 4) tg[i].setChecked(true);
							else tg[i].setEnabled(false);
						}
					}
					else
					{
						for(int i =0; i<16; i++)
						{
							if(i < 1) tg[i].setChecked(true);
							else tg[i].setEnabled(false);
						}	
					}					
				}

				// Recount so SelectedDeviceInfor.ch holds the default selection before the next
				// screen starts.
				s = getSeletedNumberOfChannels();
			}

			// On 3G the user must confirm: OK continues through nextActivity, Cancel stays on this
			// screen.
			if(is3g())
			{				
				networkAlertDialog();
			}
			else
			{
				nextActivity();
			}
			break;				
		}	
	} 


	/**
	 * Live view starts LiveView at once; playback asks for a date and then a time, and the time
	 * listener starts LiveView.
	 */
	private void nextActivity()
	{

		if(plabackMode == false)
		{
			Intent intent = new Intent(ChannelSelect.this, LiveView.class);
			startActivity(intent);
		}
		else
		{	
			datePickerDialog();			
		}
	}

	private void networkAlertDialog()
	{
		new AlertDialog.Builder(ChannelSelect.this)   	   
		.setTitle(getResources().getString(R.string.ALERT_3G))
		.setMessage(getResources().getString(R.string.ALERT_3G_MSG))
		.setNeutralButton(getResources().getString(R.string.OK), 
				new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which) 
			{
				nextActivity();
			}
		}
		).setNegativeButton(getResources().getString(R.string.CANCEL), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {	

			} 
		}).show();
	}

	/**
	 * Creates the checker if it is missing, refreshes the network state, then reports whether 3G
	 * is connected.
	 */
	public boolean is3g()
	{
		if(netStatus == null) 			
			netStatus = new NetworkStatusCheck(this);

		netStatus.checkNetwork();

		return netStatus.get3GConnected();
	}

	private TextView tv_label_device;

	private void datePickerDialog()
	{		
		// The dialog opens at calDateTime's fields, so it shows the last date chosen.
		new DatePickerDialog(this, dateSetListener, 
				calDateTime.get(Calendar.YEAR),
				calDateTime.get(Calendar.MONTH), 
				calDateTime.get(Calendar.DAY_OF_MONTH)).show();
	}



	DatePickerDialog.OnDateSetListener dateSetListener 
	= new DatePickerDialog.OnDateSetListener() 
	{		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{				
			calDateTime.set(Calendar.YEAR, year);
			calDateTime.set(Calendar.MONTH, monthOfYear);
			calDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);			

			String date = Integer.toString(year) + "/" + Integer.toString(monthOfYear) + "/" + Integer.toString(dayOfMonth);

			// Calendar months are zero-based but pbDate stores one-based months: picking March
			// gives monthOfYear 2 and pbDate month 3.
			pbDate.setYear(year);
			pbDate.setMonth(monthOfYear + 1);
			pbDate.setDay(dayOfMonth);		

			Log.i("cs", pbDate.getYear() + "/" + pbDate.getMonth() + "/" + pbDate.getDay());	

			timePickerDialog();
		}
	};

	private void timePickerDialog()
	{
		new TimePickerDialog(this, timeSetListener,
				calDateTime.get(Calendar.HOUR_OF_DAY),
				calDateTime.get(Calendar.MINUTE),
				true).show();
	}

	TimePickerDialog.OnTimeSetListener timeSetListener
	= new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			calDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calDateTime.set(Calendar.MINUTE, minute);
			String time = Integer.toString(hourOfDay) + ":" + Integer.toString(minute);

			pbDate.setHour(hourOfDay);
			pbDate.setMinute(minute);

			// The calendar is set to GMT before its millisecond value is read, and the logged
			// string is formatted in GMT as well.
			calDateTime.setTimeZone(TimeZone.getTimeZone("GMT"));
			long getTimeMillisecond = calDateTime.getTimeInMillis();

			// The native decoder takes whole seconds since the epoch; dividing by 1000 drops the
			// milliseconds.
			long getTime = getTimeMillisecond / 1000;
			ChannelSelect.this.setPlayBackTime(getTime);

			Log.i("pb", "getTimeMillisecond : " + getTime);	

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String rDate = sdf.format(new Date(getTimeMillisecond));

			Log.i("pb", "SIMPLEDATE : " + rDate);

			plabackMode = true;
			Intent intent = new Intent(ChannelSelect.this, LiveView.class);
			// pbDate travels as an intent extra, so PlayBackDate must be Serializable or
			// Parcelable.
			intent.putExtra("PlayBackDate", pbDate);
			startActivity(intent);
		}		
	};




	/**
	 * Counts the checked toggles and, as a side effect, writes each toggle's state into
	 * SelectedDeviceInfor.ch by index.
	 */
	public int getSeletedNumberOfChannels()
	{
		int cnt = 0;
		for(int i =0; i<16; i++)
		{
			if(tg[i].isChecked())
			{
				cnt++;
				SelectedDeviceInfor.ch[i] = true;
			}
			else SelectedDeviceInfor.ch[i] = false;
		}
		return cnt;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		SelectedDeviceInfor.fullscreenMode = false;  	
		if(xmlMgr == null) xmlMgr = new ChannelSelectXMLMgr(this);

		cheker = (CheckBox) findViewById(R.id.checker);

		if(cheker == null || xmlMgr == null) 
		{
			Log.i("cs", "OnResume Null");  
			ChannelSelect.ten_min_cheker = false;
		}
		else
		{			
			// The stored option defaults to false when it was never saved.
			cheker.setChecked(xmlMgr.loadXML_3GChekerOption());
			ChannelSelect.ten_min_cheker = cheker.isChecked();
		}

		// Packages whose name contains "sc" hide the checkbox, and saveCheckBoxValue then always
		// stores false.
		if(this.getPackageName().indexOf("sc") != -1)
		{
			cheker.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Does nothing without xmlMgr; otherwise it stores false when the checkbox is missing or the
	 * package name contains "sc", else the checkbox state, and commits it.
	 */
	public void saveCheckBoxValue()
	{
		if(xmlMgr != null)
		{			
			if(cheker == null){ 
				ChannelSelect.ten_min_cheker = false;
			}
			else
			{

				if(this.getPackageName().indexOf("sc") !=-1)
				{
					ChannelSelect.ten_min_cheker = false;
				}
				else
				{
					ChannelSelect.ten_min_cheker = cheker.isChecked();
				}
			}

			xmlMgr.saveXML_3GChekerOption(ten_min_cheker);
			Log.i("3gcheker", "tem_min_checker : " + ten_min_cheker);
		}
	}				

	@Override
	protected void onPause() 
	{
		super.onPause();

		// Saved on every pause so that onResume can restore it.
		saveCheckBoxValue();
	}

	/**
	 * Native methods; calling them without the library throws UnsatisfiedLinkError, which is
	 * caught only around InitDecoder.
	 */
	native int InitDecoder();
	native int setPlayBackTime(long playBackTime);
}
