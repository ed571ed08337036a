/*
 * Shows a checkable list of the file names passed in the intent and deletes either all of them or
 * the checked ones from disk after a confirm dialog. FILE_NAME gives the names, FOLDER_PATH the
 * base folder, and IS_SDCARD picks both the title and how each path is built. On the SD card the
 * part from SDCardReader.parseFTPPath sits between folder and name; otherwise a slash does.
 * list_item backs the adapter, so removing from it and calling notifyDataSetChanged updates the
 * screen.
 */
package com.tordetec.nguard.filectrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;

import java.io.File;
import java.util.ArrayList;

public class FileDeleteActivity extends Activity
{
	private ArrayList<String> arr_file;
	private ArrayList<LocalFileInfo> list_item;
	private LocalPlayAdapter list_adapter;
	private ListView list_file;
	private SetupXMLManager setupXMLManager;
	Button btn_all_delete;
	Button btn_select_delete;
	private String folder_path;
	private boolean is_sdcard;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.fildeleteactivity);
		setupXMLManager = new SetupXMLManager(this);
 
		// The FILE_NAME extra must be present, because the loop at the end of onCreate iterates
		// this list.
		arr_file = getIntent().getStringArrayListExtra("FILE_NAME");
		folder_path = getIntent().getStringExtra("FOLDER_PATH");
		is_sdcard = getIntent().getBooleanExtra("IS_SDCARD", false);
		if(is_sdcard){
			setTitle(getResources().getString(R.string.SD_CARD));
		}else{
			setTitle(getResources().getString(R.string.MY_FOLDER_PATH));
		}
		
		btn_all_delete = (Button) findViewById(R.id.btn_all_delete);
		btn_all_delete.setOnClickListener(onClickAllDelete);
		btn_select_delete = (Button) findViewById(R.id.btn_select_delete);
		btn_select_delete.setOnClickListener(onClickSelectDelete);
		list_file = (ListView) findViewById(R.id.list_play);
		list_item = new ArrayList<LocalFileInfo>();

		list_adapter = new LocalPlayAdapter(this, list_item);
		list_file.setAdapter(list_adapter);
		// Rows take no focus, so a tap toggles the ListView's checked state, which getView reads
		// to set each checkbox.
		list_file.setItemsCanFocus(false);
		list_file.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list_file.setOnItemClickListener(onItemClick);
		
		
		
		for(String info : arr_file){
			// Entries have no image and size "0", so getView's size maths gives 0.0KB for them.
			list_adapter.add(new LocalFileInfo(null, info, "0"));
		}		
		
		super.onCreate(savedInstanceState);
	}
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int POS, long id) {
			// Redraws the rows so each checkbox follows the checked state the tap just changed.
			list_adapter.notifyDataSetChanged();
			
		}
		
	};
	
	public void alert(int str_id){
		new AlertDialog.Builder(FileDeleteActivity.this)  
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(getResources().getText(str_id))
		.setNeutralButton(getResources().getString(R.string.OK), null)
		.show();
	}
	
	public View.OnClickListener onClickAllDelete = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// An empty list gets a message instead of the confirm dialog.
			if(list_item.size() <= 0){
				alert(R.string.NOT_DELETE);
			}else{
				deleteAllDialog();
			}
		}
	};
	
	public View.OnClickListener onClickSelectDelete = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The adapter has no stable ids, so these values are used below as list positions.
			long [] check_item_idx = list_file.getCheckItemIds();
			if(list_item.size() <= 0){
				alert(R.string.NOT_DELETE);
			}else if(check_item_idx.length <= 0){
				alert(R.string.NO_ITEM);
			}else{
				deleteDialog(check_item_idx);
			}
		}
	};
	public void deleteDialog(final long[] item_idx){
		new AlertDialog.Builder(FileDeleteActivity.this)  
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(R.string.SEL_DELETE_MSG)	
		.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<LocalFileInfo> list = (ArrayList<LocalFileInfo>) list_item.clone();
				// remove from the end so earlier indices stay valid
				for(int i = item_idx.length - 1; i >= 0; i--){
					// For checked positions 1 and 3, position 3 is removed first, so position 1
					// still points at the same entry.
					int idx = (int)item_idx[i];
					LocalFileInfo info = list_item.get(idx);
					String path;
					if(is_sdcard){
						path = folder_path + SDCardReader.parseFTPPath(info.getFileName()) + info.getFileName();
					}else{
						path = folder_path + "/" + info.getFileName();
					}
					File file = new File(path);
					boolean deleted = file.delete();
					// Unchecked whether or not the delete worked, so a file that could not be
					// deleted stays listed but unchecked.
					list_file.setItemChecked(idx, false);
					if(deleted)
						list_item.remove(idx);
				}
				list_adapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	
	public void deleteAllDialog(){
		new AlertDialog.Builder(FileDeleteActivity.this)  
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(R.string.ALL_DELETE_MSG)
		.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				for(LocalFileInfo info : list_item ){
					String path;
					if(is_sdcard){
						path = folder_path + SDCardReader.parseFTPPath(info.getFileName()) + info.getFileName();
					}else{
						path = folder_path + "/" + info.getFileName();
					}
					File file = new File(path);
					// The delete result is not checked; the list is cleared below whatever it
					// returns.
					file.delete();
				}
				
				list_item.clear();
				list_adapter.clear();
				list_adapter.notifyDataSetChanged();
			}
			
		})
		.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			
		})
		.show();
	}
	
	
	/**
	 * Inflates one checkbox-and-name row per entry, reusing a recycled view when one is passed in.
	 */
	private class LocalPlayAdapter extends ArrayAdapter<LocalFileInfo>
	{
		private LayoutInflater mInflater;
		
		public LocalPlayAdapter(Context context, ArrayList<LocalFileInfo> objects)
		{
			super(context, 0, objects);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(int position, View v, ViewGroup parent)
		{
			Log.i("ftp", "getView pos: " + position);
			View view;
			
			if(v == null){
				view = mInflater.inflate(R.layout.filedeleteactivity_item,null);
			}else{
				view = v;
			}
			LocalFileInfo data = getItem(position);
			if(data.equals(""))
				return view;
			CheckBox ck;
			TextView tv;
			
			ck = (CheckBox) view.findViewById(R.id.id_check);
			tv = (TextView) view.findViewById(R.id.file_name);
			// Rounds to two decimals in MB: "1048576" bytes gives 1.0MB; "512000" gives 0.49,
			// which is under 1, so it is redone in KB as 500.0KB.
			float file_size = (Math.round(Float.parseFloat(data.getFileSize()) / 1024 / 1024 * 100) / (float)100);
			String strSize;
			if(file_size < 1) {
				file_size = (Math.round(Float.parseFloat(data.getFileSize()) / 1024 * 100) / (float)100);
				strSize = file_size + "KB";
			}
			else
				strSize = file_size +"MB";
			// The checkbox ignores taps, so only the row click changes the state and the box just
			// mirrors the ListView's checked position.
			ck.setClickable(false);
			ck.setChecked(((ListView)parent).isItemChecked(position));
			tv.setText(data.getFileName());			

			return view;
		}
	}
}
