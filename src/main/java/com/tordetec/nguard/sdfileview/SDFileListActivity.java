/*
 * Shows the video files found on the SD card as a filterable, sortable list with thumbnails, and
 * lets the user play a file, delete it or send it to YouTube upload. onCreate locates the storage
 * and reads every file into arr_file. Each filter or sort change runs multiToggleButton to turn
 * toggle states into name tokens, then insertFile to rebuild list_item from arr_file. insertFile
 * stops the thumbnail worker before clearing the list and restarts it afterwards with
 * h_update_image, whose messages refresh the adapter. Deleting a file, either here or through
 * FileDeleteActivity, reloads arr_file before the list is rebuilt.
 */
package com.tordetec.nguard.sdfileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.youtube.player.YouTubeIntents;
import com.tordetec.nguard.R;
import com.tordetec.nguard.filectrl.DrawThumb;
import com.tordetec.nguard.filectrl.FileDeleteActivity;
import com.tordetec.nguard.filectrl.LocalFileInfo;
import com.tordetec.nguard.filectrl.SDCardReader;
import com.tordetec.nguard.filectrl.StorageInfo;

import java.io.File;
import java.util.ArrayList;

public class SDFileListActivity extends Activity implements View.OnClickListener{	
	private ListView list_file;
	/**
	 * Adapter backed by list_item, so adding through it appends to that list; the thumbnail worker
	 * and the click handlers index that same list.
	 */
	private LocalPlayAdapter list_adapter;
	private ArrayList<LocalFileInfo> list_item; //list data for UI
	private TextView tv_title_name;
	private SDCardReader sd_reader;
	private DrawThumb draw_thumb;
	/**
	 * Holds every file from sd_reader, unfiltered; null when the read fails, and then insertFile
	 * and sortFile do nothing.
	 */
	private ArrayList<LocalFileInfo> arr_file = null; //All Files for thread and sort
	/**
	 * The last token applied when exactly one token came in; "nothing" empties the list and ""
	 * shows every file.
	 */
	private String state_event = "";
	private String sdcard_path = "";	//Your SDcard Path
	/**
	 * Set when the delete screen is opened, so onResume reads the card again on return.
	 */
	private boolean is_reload = false;
	private final int ASC = 0;
	private final int DESC = 1;
	private int sort_type = DESC; //정렬 Flag
	/**
	 * When true, the next list tap hands the file to YouTube upload instead of playing it; onPause
	 * clears it.
	 */
	private boolean isUploadflags = false; // 비디오 업로드 선택
	private ToggleButton btn_all;
	private ToggleButton btn_driving;
	private ToggleButton btn_parking;
	private ToggleButton btn_normal;
	private ToggleButton btn_shock;
	private ToggleButton btn_motion;
	/**
	 * The driving or parking toggle that changed last; the sort menu item reads it.
	 */
	private ToggleButton toggle_temp;
	
    /**
     * Given to draw_thumb.start; each message it gets just redraws the list so newly drawn
     * thumbnails appear.
     */
    Handler h_update_image = new Handler() 
    {
      public void handleMessage(Message msg) 
      {
        list_adapter.notifyDataSetChanged();
      }
    };
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ftpfilelistactivity);
		
		this.setTitle(this.getResources().getString(R.string.MY_FOLDER_PATH));
		tv_title_name = (TextView)findViewById(R.id.title_name);
		tv_title_name.setText(R.string.SD_CARD);

		sd_reader = new SDCardReader(SDFileListActivity.this);

		// A null storage leaves sdcard_path null; the file read below decides whether the no-card
		// dialog shows.
		StorageInfo storage = sd_reader.findStorage();  
		if( null == storage )
		{
			sdcard_path = null;
		}
		else 
		{
			sdcard_path = storage.getPath();
		}

		// All, normal, shock and motion react to clicks, while driving and parking react to
		// checked changes, so any setChecked call on those two fires their listener as well.
		btn_all = (ToggleButton)findViewById(R.id.btn_all);
		btn_all.setOnClickListener(this);
		btn_driving = (ToggleButton)findViewById(R.id.btn_driving);
		btn_driving.setOnCheckedChangeListener(localToggleClick);
		btn_parking = (ToggleButton)findViewById(R.id.btn_parking);
		btn_parking.setOnCheckedChangeListener(localToggleClick);
		btn_normal = (ToggleButton)findViewById(R.id.btn_normal);
		btn_normal.setOnClickListener(this);
		btn_shock = (ToggleButton)findViewById(R.id.btn_shock);
		btn_shock.setOnClickListener(this);
		btn_motion = (ToggleButton)findViewById(R.id.btn_motion);
		btn_motion.setOnClickListener(this);
		
		// Starts with every file shown and the sub-filters disabled until driving or parking is
		// picked.
		btn_all.setChecked(true);
		btn_normal.setEnabled(false);
		btn_shock.setEnabled(false);
		btn_motion.setEnabled(false);
		
		list_file = (ListView)findViewById(R.id.list_play);
		list_item = new ArrayList<LocalFileInfo>();
		list_adapter = new LocalPlayAdapter(this, list_item);
		list_file.setAdapter(list_adapter);
		list_file.setItemsCanFocus(false);
		list_file.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		list_file.setOnItemClickListener(onItemClick);
		list_file.setOnItemLongClickListener(onListLongClick);

		setTitle(this.getResources().getString(R.string.SD_CARD));
		draw_thumb = new DrawThumb();
		arr_file = sd_reader.readFile();
		if(arr_file == null){
			// Dialog 100 reports that the card could not be read and closes the screen when
			// dismissed.
			showDialog(100);
		}

		insertFile(multiToggleButton(), true);

		super.onCreate(savedInstanceState);
	}

	/**
	 * Rebuilds the visible list from arr_file for the tokens from multiToggleButton, first sorting
	 * a fresh copy when bSort is true. An empty token list returns without touching the list. A
	 * single token is stored in state_event and matched as a substring of each file name. With
	 * several tokens, index 0 is the driving or parking token and is skipped; each later token
	 * that a name contains adds that file once per token. For example, ["D","DN","DS"] adds files
	 * whose names contain "DN" or "DS".
	 */
	public void insertFile(ArrayList<String> event, boolean bSort){
		if(arr_file != null){
			if(event.size()==0){	//선택된 버튼이 없을 경우
				return;
			}else{
				if(bSort){
					arr_file = sortFile();
				}

				for(int i=0; i<event.size(); i++){
					Log.i("ji", "event.get(i).toString\n"+event.get(i).toString());
				}
				if(event.size()==1){	//버튼이 하나 선택됐을 경우
					state_event = event.get(0).toString();
					Log.i("ji", "state_event : "+state_event);
				}

				// The worker is stopped before list_item changes because it was started with that
				// same list.
				draw_thumb.stop();
				list_item.clear();

				for(LocalFileInfo local_file_info : arr_file){
					// "nothing" returns with the list empty and does not restart the thumbnail
					// worker.
					if(state_event.equals("nothing")){
						list_adapter.notifyDataSetChanged();
						return;

					}else if(state_event.equals("")){
						list_adapter.add(local_file_info);

					}else{
						if(event.size()==1){
							if(local_file_info.getFileName().indexOf(state_event) > -1){
								list_adapter.add(local_file_info);
							}	
						}else{ //버튼이 두개 이상일때
							for(int i=1; i<event.size(); i++){
								if(local_file_info.getFileName().indexOf(event.get(i).toString()) > -1){
									list_adapter.add(local_file_info);
								}	
							}
						}
					}
				}

				list_adapter.notifyDataSetChanged();
          	draw_thumb.start(list_item, h_update_image, sdcard_path, true);
			}
		}
	}
	
	/**
	 * Returns a shallow copy of arr_file ordered by the 14 digits taken from name positions 0-7
	 * and 9-14, largest first for DESC. Names shorter than 15 characters, or with non-digits in
	 * those positions, throw. For example, "11112222_333444..." gives 11112222333444.
	 */
	public ArrayList<LocalFileInfo> sortFile(){
		ArrayList<LocalFileInfo> all_file = null;

		if(arr_file == null){
			return null;
		}else{
			all_file = (ArrayList<LocalFileInfo>)arr_file.clone();

			// insertion sort by the date/time digits in the file name
			for(int i=1; i<all_file.size(); i++)
			{
				// key counts how many already-sorted entries belong before entry i. Because the
				// prefix 0..i-1 is already in order, that count is the insertion slot.
				int key = 0;
				String d1 = all_file.get(i).getFileName().substring(0, 8) + all_file.get(i).getFileName().substring(9, 15);              
				long time1 = Long.parseLong(d1);
				int j;
				for (j = 0; j < i; j++) 
				{
					String d2 = all_file.get(j).getFileName().substring(0, 8) + all_file.get(j).getFileName().substring(9, 15);
					long time2 = Long.parseLong(d2);

					// Equal times are counted in both orders, so a later entry lands after the
					// entries it equals and ties keep their old order.
					if(sort_type == DESC){
						if (time2 >= time1) 
							key++;
					}else if(sort_type == ASC){
						if (time2 <= time1) 
							key++;
					}
				}
				// Shifts entries key..i-1 one place right, then drops entry i into key. For
				// example, with the DESC prefix [9,5,2] and time 7, key is 1, 5 and 2 move to
				// slots 2 and 3, and the result is [9,7,5,2].
				int l=j-1;
				LocalFileInfo temp = all_file.get(i);
				for (; l >= key; l--)
				{
					all_file.set(l+1, all_file.get(l));
				}

				all_file.set(key, temp);
			}

			return all_file;
		}
	}
	
	//toggle click listener
	CompoundButton.OnCheckedChangeListener localToggleClick = new CompoundButton.OnCheckedChangeListener() 
	{      	
		// Driving and parking are exclusive: checking one unchecks the other, clears all
		// sub-filters and enables them, while unchecking one disables the sub-filters and empties
		// the list.
		public void onCheckedChanged(CompoundButton buttonview, boolean ischeck) 
		{
			ArrayList<String> templist = new ArrayList<String>();

			switch (buttonview.getId()) 
			{
			case R.id.btn_driving:
				if(ischeck){	//Driving 버튼 눌왔을 때
					buttonview.setChecked(true);
					toggle_temp = (ToggleButton)buttonview;

					btn_all.setChecked(false);
					// If parking was checked, unchecking it runs its own listener, which empties
					// the list; the insertFile call below then refills it for driving.
					btn_parking.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);

					insertFile(multiToggleButton(), false);

				}else{	//Driving 버튼 풀렸을 때
					buttonview.setChecked(false);
					toggle_temp = (ToggleButton)buttonview;
					
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					btn_normal.setEnabled(false);
					btn_shock.setEnabled(false);
					btn_motion.setEnabled(false);
					templist.add("nothing");
					insertFile(templist, false);
				}
				break;

			case R.id.btn_parking:
				if(ischeck){
					buttonview.setChecked(true);
					toggle_temp = (ToggleButton)buttonview;

					btn_all.setChecked(false);
					btn_driving.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);

					insertFile(multiToggleButton(), false);

				}else{
					buttonview.setChecked(false);
					toggle_temp = (ToggleButton)buttonview;

					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					btn_normal.setEnabled(false);
					btn_shock.setEnabled(false);
					btn_motion.setEnabled(false);

					templist.add("nothing");
					insertFile(templist, false);
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		ArrayList<String> templist = new ArrayList<String>();

		switch (view.getId())
		{
		// Turning All off shows nothing until driving or parking is chosen; turning it on clears
		// both of them inside multiToggleButton.
		case R.id.btn_all:
			if(btn_all.isChecked()){
				btn_normal.setEnabled(false);
				btn_shock.setEnabled(false);
				btn_motion.setEnabled(false);
				insertFile(multiToggleButton(), false);
				
			}else{
				btn_driving.setEnabled(true);
				btn_parking.setEnabled(true);

				templist.add("nothing");
				insertFile(templist, false);
			}
			break;

		case R.id.btn_normal:
			insertFile(multiToggleButton(), false);
			break;

		case R.id.btn_motion:
			insertFile(multiToggleButton(), false);
			break;

		case R.id.btn_shock:
			insertFile(multiToggleButton(), false);
			break;
			
		default:
			insertFile(multiToggleButton(), false);
			break;
		}


	}

	/**
	 * Turns toggle states into tokens for insertFile: [""] when All is on, otherwise "D" or "P"
	 * followed by a two-letter token for each checked sub-filter, so driving with shock gives
	 * ["D","DS"]. Only one of driving and parking stays checked, so at most one group is produced,
	 * and with nothing checked the list is empty.
	 */
	public ArrayList<String> multiToggleButton(){
		ArrayList<String> arlist = new ArrayList<String>();

		if(btn_all.isChecked()){
			// Unchecking a checked driving or parking toggle here fires its listener, which
			// empties the list before the caller applies [""].
			btn_driving.setChecked(false);
			btn_parking.setChecked(false);
			btn_normal.setChecked(false);
			btn_shock.setChecked(false);
			btn_motion.setChecked(false);
			arlist.add("");
		}else{
			if(btn_driving.isChecked()){
				arlist.add("D");

				if(btn_normal.isChecked())
					arlist.add("DN");	//Driving Normal
				if(btn_motion.isChecked())
					arlist.add("DM");	//Driving Motion
				if(btn_shock.isChecked())
					arlist.add("DS");	//Driving Shock

			}else{
				Log.i("ji", "btn_driving false : "+btn_driving.isChecked());
			}

			if(btn_parking.isChecked()){
				arlist.add("P");

				if(btn_normal.isChecked())
					arlist.add("PN");	//Parking Normal
				if(btn_motion.isChecked())
					arlist.add("PM");	//Parking Motion
				if(btn_shock.isChecked())
					arlist.add("PS");	//Parking Shock

			}else{
				Log.i("ji", "btn_parking false : "+btn_parking.isChecked());
			}
		}

		return arlist;
	}

	@Override
	protected void onResume() 
	{    
		// is_reload is set only after the delete screen was opened, so ordinary resumes keep the
		// current list.
		if(is_reload){
			arr_file = sd_reader.readFile();
			if(arr_file == null){
				showDialog(100);
			}
			insertFile(multiToggleButton(), true);
			is_reload = false;
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen, including to start an upload, ends upload mode.
		isUploadflags = false;
	}
	
	@Override
	protected void onDestroy() 
	{
		draw_thumb.stop();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, 1, 0, this.getResources().getString(R.string.SORT_FILE));
		menu.add(0, 2, 0, this.getResources().getString(R.string.DELETE));
		menu.add(0, 3, 0, this.getResources().getString(R.string.YOUTUBE_UPLOAD));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int menuIndex = item.getItemId();
		if(menuIndex == 1)
		{
			// Each press flips the order, and every branch below re-sorts arr_file with the
			// current filter.
			if(sort_type == DESC){
				sort_type = ASC;
			}else{
				sort_type = DESC;
			}

			if(toggle_temp==null){	//전체선택
				insertFile(multiToggleButton(), true);
			}else if(toggle_temp.getId() == R.id.btn_all){	//전체
				insertFile(multiToggleButton(), true);
			}else if(toggle_temp.getId() == R.id.btn_driving){	//주행
				insertFile(multiToggleButton(), true);
			}else if(toggle_temp.getId() == R.id.btn_parking){	//주차
				insertFile(multiToggleButton(), true);
			}else if(toggle_temp.getId() == R.id.btn_normal){	//일반
				insertFile(multiToggleButton(), true);
			}else if(toggle_temp.getId() == R.id.btn_motion){	//모션
				insertFile(multiToggleButton(), true);
			}else if(toggle_temp.getId() == R.id.btn_shock){	//충격
				insertFile(multiToggleButton(), true);
			}

		}
		else if(menuIndex == 2)
		{
			// 파일 삭제 Activity 로 이동
			Intent i = new Intent(SDFileListActivity.this, FileDeleteActivity.class);
			// Only the files currently shown are passed to the delete screen.
			ArrayList<String> array_id = new ArrayList<String>();
			for(LocalFileInfo info : list_item)
				array_id.add(info.getFileName());
			i.putStringArrayListExtra("FILE_NAME", array_id);
			i.putExtra("IS_SDCARD", true);
			i.putExtra("FOLDER_PATH", sdcard_path);
			startActivity(i);
			is_reload = true;
		}
		else if(menuIndex == 3)
		{
			// YouTube Upload
			isUploadflags = true;
			Toast.makeText(this, this.getResources().getString(R.string.YOUTUBE_UPLOAD_CHOICE_VIDEO), Toast.LENGTH_SHORT).show();
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		if(id == 100){
			Dialog dialog = new AlertDialog.Builder(SDFileListActivity.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(getResources().getText(R.string.INSERT_SDCARD))
			.setCancelable(false)
			.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).create();

			return dialog;

		}else 
		{
			return super.onCreateDialog(id);
		}
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
		{	
			LocalFileInfo local_file = list_item.get(pos);
			// The full path is sdcard_path, then the folder that parseFTPPath derives from the
			// name, then the name itself.
			final String file_path = SDCardReader.parseFTPPath(local_file.getFileName());
			
			if(isUploadflags == false)
			{
				File file = new File(sdcard_path + file_path + local_file.getFileName());

				Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
				mediaIntent.setDataAndType(Uri.fromFile(file), "video/avi");
				startActivity(mediaIntent);
			}
			else
			{
				// 비디오를 유투브로 업로드
				String sdUristr = SDCardReader.getVideoContentUriFromFilePath(SDFileListActivity.this, sdcard_path + file_path + local_file.getFileName());
				Log.i("ji", "sdUristr : "+sdUristr);

				// The upload intent takes the media content URI looked up for the file path, not a
				// file URI.
				Intent intent = YouTubeIntents.createUploadIntent(SDFileListActivity.this, Uri.parse(sdUristr));
				startActivity(intent);
			}
		}
	};
	
	AdapterView.OnItemLongClickListener onListLongClick = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos, long id) 
		{
			final LocalFileInfo info = list_item.get(pos);

			AlertDialog dialog = new AlertDialog.Builder(SDFileListActivity.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(getResources().getText(R.string.DELETE_QUESTION))
			.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					String file_path = SDCardReader.parseFTPPath(info.getFileName());
					File file = new File(sdcard_path + file_path + info.getFileName());
					// After the delete, the card is read again and the list is rebuilt with
					// sorting so it matches the folder.
					file.delete();

					//update event file
					arr_file = sd_reader.readFile();
					if(arr_file == null)
					{
						showDialog(100);
					}
					insertFile(multiToggleButton(), true);
				}
			})

			.setNegativeButton(getResources().getString(R.string.CANCEL), null)
			.show();	
			
			return true;
		}
	};

	private class LocalPlayAdapter extends ArrayAdapter<LocalFileInfo> 
	{
		private LayoutInflater mInflater;

		public LocalPlayAdapter(Context context, ArrayList<LocalFileInfo> objects) 
		{
			super(context, 0, objects);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses a recycled row when one is given. Sizes are shown in MB with two decimals, or in
		 * KB when under 1 MB: 1572864 bytes gives "1.5MB", while 524288 bytes gives 0.5 MB and so
		 * shows as "512.0KB". getFileSize must parse as a number.
		 */
		public View getView(int position, View v, ViewGroup parent) 
		{
			View view;
			if (v == null) {
				view = mInflater.inflate(R.layout.ftpfilelist_item, null);
			} else {
				view = v;
			}

			LocalFileInfo data = this.getItem(position);

			if (!data.equals("")) 
			{
				ImageView iv = (ImageView)view.findViewById(R.id.id_icon);
				TextView tv = (TextView)view.findViewById(R.id.file_name);
				TextView tv2 = (TextView)view.findViewById(R.id.file_size);

				float file_size = 0;
				file_size = Math.round(Float.parseFloat(data.getFileSize()) / 1024f / 1024f * 100f) / 100f;
				String size = "";
				if(file_size < 1)
				{
					file_size = Math.round(Float.parseFloat(data.getFileSize()) / 1024f * 100f) / 100f;
					size = file_size + "KB";
				}
				else
					size = file_size + "MB";
					
				iv.setImageBitmap(data.getFileImg());
				tv2.setText(size);
				tv.setText(data.getFileName());
			}

			return view;
		}
	}
}
