/*
 * Shows the files on a remote FTP server as a filterable, sortable list, and downloads a chosen
 * file and opens it in a video viewer. onCreate builds the FTP object with five Handlers and
 * StartFTP asks it for the full listing. h_all_file stores the names in all_file and fills the
 * list. The category toggles build a token list in multiToggleButton, and sortFile(event, sort)
 * applies it to all_file to rebuild list_item, which backs list_adapter. Tapping a row asks for
 * confirmation and calls ftp.Down; h_downloading then drives the progress dialog and opens
 * play_file when the value reaches 100.
 */
package com.tordetec.nguard.ftpfileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.ToggleButton;

import com.tordetec.nguard.DBHandler;
import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.filectrl.SDCardReader;

import java.io.File;
import java.util.ArrayList;

public class FTPFileListActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Dialog ids passed to showDialog and dismissDialog; onCreateDialog maps each one to its
	 * dialog.
	 */
	static final int DLG_CONNECTING = 0;
	static final int DLG_ERROR = 1;
	static final int DLG_DOWNLOADING = 2;
	static final int YY = 2;
	static final int MM = 3;
	static final int DD = 4;
	/**
	 * Only HH is used here, as the date type of rows built from server names; LoadMyPath uses 0.
	 */
	static final int HH = 5;
	/**
	 * Null until h_all_file runs, and both sortFile variants return early while it is null.
	 * shell_sort reorders it in place, so later filtering keeps the new order.
	 */
	private ArrayList<String> all_file;
	public static String title_device;
	public FTP ftp;
	private TextView tv_title;
	private TextView tv_title_name;
	private TextView tv_title_path;
	private ListView list_file;
	private ToggleButton btn_all;
	private ToggleButton btn_driving;
	private ToggleButton btn_parking;
	private ToggleButton btn_normal;
	private ToggleButton btn_shock;
	private ToggleButton btn_motion;
	private ToggleButton toggle_temp;
	/**
	 * Same list instance that list_adapter wraps, so clear() here followed by adapter.add()
	 * rebuilds the visible rows.
	 */
	private ArrayList<FileInfo> list_item;
	private PlayAdapter list_adapter;
	private ProgressDialog dlg_connecting;
	private ProgressDialog dlg_downloading;
	private AlertDialog dlg_alert;
	private SetupXMLManager setupXMLManager;
	private DBHandler dbHandler;
	private Context context;
	/**
	 * Name of the last file sent to ftp.Down; h_downloading opens it at 100% unless it is still
	 * empty.
	 */
	private String play_file = "";
	private final int ASC = 1; // 오름차순
	private final int DESC = 0; // 내림차순
	/**
	 * Flipped by 1 - sort_type on each menu press: 1 becomes 0 and 0 becomes 1, so the first press
	 * switches to descending.
	 */
	private int sort_type = ASC;
	/**
	 * Set only by a sortFile call whose token list has one entry, and kept between calls; calls
	 * with several tokens only test it for "nothing" and "".
	 */
	private String state_event;
	private String error_msg;
	/**
	 * Set by the download dialog's Cancel button and cleared in onPrepareDialog each time that
	 * dialog is shown; while true, h_error finishes the activity instead of showing an error.
	 */
	private boolean is_down_cancel = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws when the window
		// feature is requested.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.ftpfilelistactivity);
    	
    	tv_title_name = (TextView)findViewById(R.id.title_name);
    	tv_title_name.setText(R.string.REMOTE_FILE_SEARCH);
    	context = this;
    	setupXMLManager = new SetupXMLManager(this);
    	// Creates the local save folder; h_downloading later opens the downloaded file from this
    	// same path.
    	makeDirectory(setupXMLManager.loadSavePath()); // 기본 경로
        // The Handlers are field initializers, so they exist before onCreate runs and deliver
        // their messages on the main thread.
        ftp = new FTP(this, h_connect_success, h_error, h_downloading,
        			h_all_file, h_down_ini); // 인터넷 연결상태 관리
        dbHandler = DBHandler.open(this); // DB Path Search
        
        // All and the three sub-filters react through onClick; driving and parking use a
        // checked-change listener, which also fires when code calls setChecked on them.
        btn_all = (ToggleButton)findViewById(R.id.btn_all);
        btn_all.setOnClickListener(this);
        btn_driving = (ToggleButton)findViewById(R.id.btn_driving);
        btn_driving.setOnCheckedChangeListener(ftpToggleClick);
        btn_parking = (ToggleButton)findViewById(R.id.btn_parking);
        btn_parking.setOnCheckedChangeListener(ftpToggleClick);
        btn_normal = (ToggleButton)findViewById(R.id.btn_normal);
        btn_normal.setOnClickListener(this);
        btn_shock = (ToggleButton)findViewById(R.id.btn_shock);
        btn_shock.setOnClickListener(this);
        btn_motion = (ToggleButton)findViewById(R.id.btn_motion);
        btn_motion.setOnClickListener(this);
        
        // Starting with All checked and the sub-filters disabled matches the unfiltered list that
        // h_all_file shows.
        btn_all.setChecked(true);
        btn_normal.setEnabled(false);
		btn_shock.setEnabled(false);
		btn_motion.setEnabled(false);
        
        list_file = (ListView)findViewById(R.id.list_play);
        list_item = new ArrayList<FileInfo>();
        list_adapter = new PlayAdapter(this, list_item);
        list_file.setAdapter(list_adapter);
        list_file.setItemsCanFocus(false);
        list_file.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list_file.setOnItemClickListener(onItemClick);
        
        // Created once here; onCreateDialog configures and returns these same objects, which lets
        // the Handlers call isShowing and setProgress on them directly.
        dlg_connecting = new ProgressDialog(this);
        dlg_downloading = new ProgressDialog(this);
        StartFTP();
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Makes driving and parking mutually exclusive. Checking one calls setChecked(false) on the
	 * other, which re-enters this listener; if that other button was checked, its unchecking
	 * branch first empties the list, and then the outer branch refills it.
	 */
	CompoundButton.OnCheckedChangeListener ftpToggleClick =
			new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonview, boolean isChecked) {
			ArrayList<String> templist = new ArrayList<String>();
			switch(buttonview.getId()){
			case R.id.btn_driving:
				if(isChecked) {
					buttonview.setChecked(true);
					toggle_temp = (ToggleButton)buttonview;
					btn_all.setChecked(false);
					btn_parking.setChecked(false);
					
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);
					
					// With driving checked and no sub-filter, multiToggleButton returns ["D"], so
					// only names containing "D" stay.
					sortFile(multiToggleButton(), false);
				} else {
					buttonview.setChecked(false);
					toggle_temp = (ToggleButton)buttonview;
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					
					btn_normal.setEnabled(false);
					btn_shock.setEnabled(false);
					btn_motion.setEnabled(false);
					
					// The "nothing" sentinel makes sortFile clear the list, so unchecking the
					// active category shows no files.
					templist.add("nothing");
					sortFile(templist, false);
				}
				break;
			case R.id.btn_parking:
				if(isChecked){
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
					
					sortFile(multiToggleButton(), false);
				} else {
					buttonview.setChecked(false);
					toggle_temp = (ToggleButton)buttonview;
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					
					btn_normal.setEnabled(false);
					btn_shock.setEnabled(false);
					btn_motion.setEnabled(false);
					
					templist.add("nothing");
					sortFile(templist, false);
				}
				break;
			default:
				break;
			}
		}
	};
	
	// 기본 메뉴 구성
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the id that onOptionsItemSelected checks for.
		menu.add(0, 1, 0, getResources().getString(R.string.SORT_FILE));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 1){
			sort_type = 1-sort_type;
			// Every branch makes the same call, so the re-sort always uses the current toggle
			// state; passing true makes sortFile run shell_sort on all_file first.
			if(toggle_temp == null){
				sortFile(multiToggleButton(), true);
			} else {
				if(toggle_temp.getId() == R.id.btn_all){
					sortFile(multiToggleButton(), true);
				} else if(toggle_temp.getId() == R.id.btn_driving){
					sortFile(multiToggleButton(), true);
				} else if(toggle_temp.getId() == R.id.btn_parking){
					sortFile(multiToggleButton(), true);
				} else if(toggle_temp.getId() == R.id.btn_normal){
					sortFile(multiToggleButton(), true);
				} else if(toggle_temp.getId() == R.id.btn_motion){
					sortFile(multiToggleButton(), true);
				} else if(toggle_temp.getId() == R.id.btn_shock){
					sortFile(multiToggleButton(), true);
				}
			}
		}
		return false;
	}
	
	/**
	 * Ignores its messages, as does h_down_ini.
	 */
	Handler h_connect_success = new Handler() {
		public void handleMessage(Message msg) {}
	};
	
	Handler h_error = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// After a download cancel, the next error message ends the activity instead of showing
			// the error dialog.
			if(is_down_cancel){ // Download 취소 시 Activity finish()
				is_down_cancel = false;
				((Activity)context).finish();
			} else { // ftp 접근 안될 시 Error Dialog 생성
				// The error text arrives under the key "ERR"; the list is emptied so no stale rows
				// stay behind the error dialog.
				Bundle b = msg.getData();
				error_msg = b.getString("ERR");
				list_item.clear();
				list_adapter.notifyDataSetChanged();
				
				// On a connect failure, only the connecting dialog is dismissed; other errors
				// check which progress dialog is showing before dismissing it.
				if(error_msg.indexOf("failed to connect") > -1) { // 접속 실패 실 Dialog 생성(Error 객체 생성)
					dismissDialog(DLG_CONNECTING);
					showDialog(DLG_ERROR);
				} else {
					if(dlg_connecting.isShowing()) { // 접속 중 Dialog 삭제
						dismissDialog(DLG_CONNECTING);
					}
					
					if(dlg_downloading.isShowing()) { // 다운로드 중 Dialog 삭제
						dismissDialog(DLG_DOWNLOADING);
					}
					showDialog(DLG_ERROR);
				}
			}
		}
	};
	
	Handler h_downloading = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// "PER" carries three cases: 100 means done, 0 to 99 is progress, and any other value,
			// such as a negative one, is treated as failure.
			int per = b.getInt("PER");
			
			if(per == 100) { // 다운로드 완료 후 Dialog 삭제 및 해당 파일 재생
				// Resetting to 0 means the next download's bar does not start full.
				dlg_downloading.setProgress(0);
				if(dlg_downloading.isShowing()) {
					dismissDialog(DLG_DOWNLOADING);
				}
				
				if(!play_file.equals("")){
					File file = new File(setupXMLManager.loadSavePath() + "/" + play_file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Typing the Uri as video/avi lets whichever installed app handles that type
					// open the saved file.
					intent.setDataAndType(Uri.fromFile(file), "video/avi");
					startActivity(intent);
				}
			} else if(per >= 0 && per < 100) { // 다운로드 진행 사항 Dialog 사용
				dlg_downloading.setProgress(per);
			} else { // 다운로드 실패 시 Dialog 삭제
				if(dlg_downloading.isShowing()) {
					dismissDialog(DLG_DOWNLOADING);
				}
			}
		}
	};
	
	Handler h_all_file = new Handler() {
		public void handleMessage(Message msg) {
			Log.i("ftp", "h_all_file");
			
			Bundle b = msg.getData();
			// Each name becomes a row with size "0"; the adapter reads that as 0 MB and hides the
			// size text.
			all_file = b.getStringArrayList("allFile");
			for(int i = 0; i < all_file.size(); i++){
				list_adapter.add(new FileInfo(context, R.drawable.list_thumbnail_blank,
			    		all_file.get(i), "0", HH));
			}
			list_adapter.notifyDataSetChanged();
			// Closes the spinner that StartFTP opened.
			dismissDialog(DLG_CONNECTING);
		}
	};
	
	Handler h_down_ini = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	// 파일 선택 시 다운로드 확인
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		// pos and p hold the same value; the inner OK listener reads them after this method
		// returns, which is why both are final.
		public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
			final int p = pos;
			
			new AlertDialog.Builder(FTPFileListActivity.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
			.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// p indexes list_item, the filtered rows the user sees, while the bound test
					// uses all_file's size.
					if(pos >= 0 && all_file.size() > p){ // 선택된 position 정상 확인
					    FileInfo info = list_item.get(p);
					    String path = SDCardReader.parseFTPPath(info.getFileName()); // Server 경로 재생성
					    
					    Log.i("ftp", "path: " + path + ",  select : " + info.getFileName());
					    ftp.Down(path, info.getFileName());
					    dlg_downloading.setProgress(0);
    					showDialog(DLG_DOWNLOADING);
    					// Recorded after the download starts so h_downloading knows which file to
    					// open at 100%.
    					play_file = info.getFileName();
					}
				}
			})
			.setNegativeButton(context.getResources().getString(R.string.CANCEL), null).show();
		}
	};
	
	/************************************************************************
	 * 1.	Part : Start FTP
	 * 2.	Part : Sort File => Mutil State 적용 및 버튼 상태에 따른 처리
	 * 4.	Part : Dialog && Destroy
	 *
	 ************************************************************************/
	public void StartFTP () {
    	// The listing arrives later through h_all_file, which dismisses the spinner shown here.
    	ftp.startFTP();
        ftp.setCommand(ThxFTP.FTP_GET_ALLFILE);
        showDialog(DLG_CONNECTING);
    }

	/************************************************************************
	 *	2. Part Section  
	 ************************************************************************/

	@Override
	public void onClick(View v) {
		// By the time onClick runs, a ToggleButton has already flipped its state, so isChecked
		// reflects the new state.
		ArrayList<String> templist = new ArrayList<String>();
		
		switch(v.getId()) {
		case R.id.btn_all:
			// With All checked, multiToggleButton unchecks every other toggle and returns [""],
			// which makes sortFile list every file; unchecking All lists nothing.
			if(btn_all.isChecked()) {
				btn_normal.setEnabled(false);
				btn_shock.setEnabled(false);
				btn_motion.setEnabled(false);
				sortFile(multiToggleButton(), false);
			} else {
				btn_driving.setEnabled(true);
				btn_parking.setEnabled(true);
				templist.add("nothing");
				sortFile(templist, false);
			}
			break;
		case R.id.btn_normal:
			sortFile(multiToggleButton(), false);
			break;
		case R.id.btn_motion:
			sortFile(multiToggleButton(), false);
			break;
		case R.id.btn_shock:
			sortFile(multiToggleButton(), false);
			break;
		default:
			sortFile(multiToggleButton(), false);
		}
	}
	
	// MultiToggle Button Control
	public ArrayList<String> multiToggleButton(){
		// Builds the filter tokens: a category code first ("D" or "P"), followed by
		// category-plus-subfilter codes. For example, driving plus shock gives ["D","DS"], and
		// sortFile then matches only "DS". When nothing is checked, it returns an empty list and
		// sortFile leaves the list unchanged. The setChecked(false) calls in the All branch fire
		// ftpToggleClick for whichever of driving or parking was checked.
		ArrayList<String> arlist = new ArrayList<String>();
		
		if(btn_all.isChecked()) {
			btn_driving.setChecked(false);
			btn_parking.setChecked(false);
			btn_normal.setChecked(false);
			btn_shock.setChecked(false);
			btn_motion.setChecked(false);
			arlist.add("");
		} else {
			if(btn_driving.isChecked()) {
				arlist.add("D");
				if(btn_normal.isChecked()) {
					arlist.add("DN");
				}
				if(btn_motion.isChecked()) {
					arlist.add("DM");
				}
				if(btn_shock.isChecked()) {
					arlist.add("DS");
				}
			} else {
				Log.i("ji", "btn_driving false : " + btn_driving.isChecked());
			}
			if(btn_parking.isChecked()) {
				arlist.add("P");
				if(btn_normal.isChecked()) {
					arlist.add("PN");
				}
				if(btn_motion.isChecked()) {
					arlist.add("PM");
				}
				if(btn_shock.isChecked()) {
					arlist.add("PS");
				}
			} else {
				Log.i("ji", "btn_parking false : " + btn_parking.isChecked());
			}
		}
		return arlist;
	}
	
	// button 선택에 따른 File Sort Type, File Sort
	public void sortFile(ArrayList<String> event, boolean sort){
		// Filters all_file by substring. A single token is stored in state_event: "nothing" gives
		// an empty list, "" keeps every name, and any other token keeps names containing it. With
		// several tokens, entry 0 (the category) is skipped and a name is added once for each
		// later token it contains. For example, ["D","DN"] keeps only names containing "DN".
		int i, j;
		
		if(all_file == null) return;
		if(event.size() == 0) return;
		
		if(sort) { // tab button sort & button Sort
			shell_sort(all_file, all_file.size());
		}
		Log.i("ji", "event.size() : " + event.size());
		for(i = 0; i < event.size(); i++){
			Log.i("ji", "event.get(i).toString\n" + event.get(i).toString());
		}
		
		if(event.size() == 1){
			state_event = event.get(0).toString();
			Log.i("ji", "state_event : " + state_event);
		}
		
		// Clearing happens before the "nothing" check, so that case ends with an empty list.
		list_item.clear();
		
		for(i = 0; i < all_file.size(); i++){
			// MutilToggle 설정상태 nothing
			if(state_event.equals("nothing")){
				list_adapter.notifyDataSetChanged();
				return;
			}
			// MutilToggle 설정상태
			if(state_event.equals("")){
				list_adapter.add(new FileInfo(context, R.drawable.list_thumbnail_blank,
						all_file.get(i), "0", HH));
			} else {
				if(event.size() == 1){
					if(all_file.get(i).indexOf(state_event) > -1) {
						list_adapter.add(new FileInfo(context, R.drawable.list_thumbnail_blank,
								all_file.get(i), "0", HH));
					}
				} else {
					for(j = 1; j < event.size(); j++){
						if(all_file.get(i).indexOf(event.get(j).toString()) > -1){
							list_adapter.add(new FileInfo(context, R.drawable.list_thumbnail_blank,
									all_file.get(i), "0", HH));
						}
					}
				}
			}
		}
		list_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns a sorted clone and leaves all_file untouched. Each name's key is characters 0-7
	 * followed by 9-14, parsed as a 14-digit long, so every name needs at least 15 characters with
	 * digits there. Element i goes to slot key, where key counts the earlier elements that sort
	 * before or equal it. For example, sorted keys [10,30] with a new key of 20 in ascending order
	 * give key=1 and the result [10,20,30]. Equal keys land after existing ones in both
	 * directions.
	 */
	public ArrayList<String> sortFile() {
		ArrayList<String> temp;
		String temp_file;
		long time1;
		long time2;
		String d1;
		String d2;
		
		if(all_file == null) return null;
		temp = (ArrayList<String>)all_file.clone();
		
		for(int i = 1; i < temp.size(); i++){
			int key = 0;
			d1 = temp.get(i).substring(0, 8) + temp.get(i).substring(9, 15);
			time1 = Long.parseLong(d1);
			
			for(int j = 0; j < i; j++){
				// 파일명의 날짜/시간 비교
				d2 = temp.get(j).substring(0, 8) + temp.get(j).substring(9, 15);
				time2 = Long.parseLong(d2);
				if(sort_type == DESC) {			// 내림차순
					if(time2 >= time1){
						key = key + 1;
					}
				} else if(sort_type == ASC) {	// 오름차순
					if(time2 <= time1) {
						key = key + 1;
					}
				}
			}
			
			temp_file = temp.get(i);
			for(int j = i - 1; j >= key; j--){
				temp.set(j+1, temp.get(j));
			}
			temp.set(key, temp_file);
		}
		return temp;
	}
	
	// shell_sort Method
	public void shell_sort(ArrayList<String> num, int len) {
		String tempINT;
		double l_temp;
		int i, j, k, m, ch;
		int max_ch = 4;
		String s_pivot;
		double l_pivot;
		String s_temp;

		k = len;
		do {
			k = k / 3 + 1;
			for (m = 0; m < k; m++) {
				for (i = m + k; i < len; i = i + k) {
					if(sort_type == DESC) {
						tempINT = num.get(i);
						s_temp = tempINT.substring(0, 8) + tempINT.substring(9, 15);
						
						ch = max_ch - Integer.parseInt(tempINT.substring(3, 4));
						l_temp = Long.parseLong(s_temp) + 0.1*ch;
						
						s_pivot = num.get(i-k).substring(0, 8) + num.get(i-k).substring(9, 15);
						ch = max_ch - Integer.parseInt(num.get(i-k).substring(3, 4));
						l_pivot = Long.parseLong(s_pivot) + 0.1*ch;
						
						// Shifts larger keys one gap right until the pivot is no longer smaller or
						// j drops below 0; the pivot is re-read only while j is still a valid
						// index.
						for (j = i - k; ((l_pivot < l_temp) && j >= 0);) {
							num.set(j + k, num.get(j));
							j = j - k;
							if (j >= 0) {
								s_pivot = num.get(j).substring(0, 8) + num.get(j).substring(9, 15);
								ch = max_ch - Integer.parseInt(num.get(j).substring(3, 4));
								l_pivot = Long.parseLong(s_pivot) + 0.1*ch;
							}
						}
						num.set(j + k, tempINT);
					} else {
						tempINT = num.get(i);
						s_temp = tempINT.substring(0, 8) + tempINT.substring(9, 15);
						ch = Integer.parseInt(tempINT.substring(3, 4));
						l_temp = Long.parseLong(s_temp) + 0.1*ch;
						
						s_pivot = num.get(i-k).substring(0, 8) + num.get(i-k).substring(9, 15);
						ch = Integer.parseInt(num.get(i-k).substring(3, 4));
						l_pivot = Long.parseLong(s_pivot) + 0.1*ch;
						
						for (j = i - k; ((l_pivot > l_temp) && j >= 0);) {
							num.set(j + k, num.get(j));
							j = j - k;
							if (j >= 0) {
								s_pivot = num.get(j).substring(0, 8) + num.get(j).substring(9, 15);
								ch = Integer.parseInt(num.get(j).substring(3, 4));
								l_pivot = Long.parseLong(s_pivot) + 0.1*ch;
							}
						}
						num.set(j + k, tempINT);
					}
				}
			}
		} while (k != 1);
	}

	
	/************************************************************************
	 *	4. Part Section  
	 ************************************************************************/
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and caches the result, so these settings apply only on
		// first use; onPrepareDialog handles per-show resets.
		Dialog dlg = null;
		switch(id) {
		case DLG_CONNECTING:
			dlg_connecting.setIcon(android.R.drawable.ic_dialog_info);
			dlg_connecting.setTitle(R.string.app_name);
			dlg_connecting.setMessage(context.getResources().getString(R.string.CONNECT_STATUS_MSG_1));
			dlg_connecting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_connecting.setCancelable(false);
			dlg = dlg_connecting;
			break;
		case DLG_DOWNLOADING:
			dlg_downloading.setIcon(android.R.drawable.ic_dialog_info);
			dlg_downloading.setTitle(R.string.app_name);
			dlg_downloading.setMessage(context.getResources().getString(R.string.DOWNLOADING));
			dlg_downloading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg_downloading.setProgress(0);
			dlg_downloading.setMax(100);
			// Non-cancelable, so Back cannot close it; the Cancel button is the only way out.
			dlg_downloading.setCancelable(false);
			dlg_downloading.setButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Does not stop the transfer itself; it calls WiFiScan.enableWiFi(false) and
					// leaves ending the activity to h_error.
					is_down_cancel = true;
					new WiFiScan(context).enableWiFi(false);
				}
			});
			dlg = dlg_downloading;
			break;
		case DLG_ERROR:
			// The message is taken from error_msg when this dialog is first built, and OK closes
			// the whole activity.
			dlg_alert = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(error_msg)
			.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss();
					finish();
				} 
			}).create();
			dlg = dlg_alert;
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch(id) {
		case DLG_DOWNLOADING:
			// Runs before every showing, so each download starts with the cancel flag cleared and
			// the bar at 0 of 100.
			is_down_cancel = false;
			((ProgressDialog)dialog).setMax(100);
			((ProgressDialog)dialog).setProgress(0);
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval;
		// Back never finishes the activity directly; only OK in this confirmation calls finish().
		if(keyCode == KeyEvent.KEYCODE_BACK){
			retval=false;
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(context.getResources().getString(R.string.DISCONNECT_CHECK))
			.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}else
			retval = super.onKeyDown(keyCode, event);
		
		return retval;
	}
	
	/**
	 * Creates any missing parent folders too and returns the File either way.
	 */
	public File makeDirectory(String dir_path) {
	    File dir = new File (dir_path);
	    if(!dir.exists())
	    {
	        dir.mkdirs();
	    }
	    return dir;
	}
	
	/**
	 * For paths containing "blackbox", rebuilds up to five segments with localized suffixes. For
	 * example, "/blackbox/aa/bb/cc/dd" becomes
	 * "/blackbox/20aa"+YEAR+"/bb"+MONTH+"/cc"+DAY+"/dd"+HOUR. Segment 0 is the empty string before
	 * the leading slash, which is why the loop starts at 1; segments past 5 are dropped, and other
	 * paths are returned unchanged.
	 */
	public String parsePath(String orz_path){
		String[] split_path;
		String full_path = "/";
		
		split_path = orz_path.split("/");
		
		if(orz_path.indexOf("blackbox") > -1) {
			for(int i = 1; i < split_path.length; i++) {
				if(i == 1) {
					full_path = full_path + split_path[1];
				} else if(i == 2) {
					full_path = full_path + "/20" + split_path[2] + 
							context.getResources().getString(R.string.YEAR);
				} else if(i == 3) {
					full_path = full_path + "/" + split_path[3] +
							context.getResources().getString(R.string.MONTH);
				} else if(i == 4) {
					full_path = full_path + "/" + split_path[4] +
							context.getResources().getString(R.string.DAY);
				} else if(i == 5) {
					full_path = full_path + "/" + split_path[5] +
							context.getResources().getString(R.string.HOUR);
				}
			}
		} else {
			full_path = orz_path;
		}
		
		return full_path;
	}
	
	/**
	 * Returns "" for any name containing ".avi", otherwise returns the name unchanged.
	 */
	public String parseAviName(String file_name) {
		String new_name = "";
		
		if(file_name.indexOf(".avi") >= 0) {
			return new_name;
		} 
		
		return file_name;
	}
	
	/**
	 * Appends the local save folder's files with their real byte sizes and date type 0, without
	 * clearing rows already in the list.
	 */
	public void LoadMyPath(){
		File files = new File(setupXMLManager.loadSavePath());
		File[] file = files.listFiles();
		
		for(int i = 0; i < file.length; i++){
			list_adapter.add(new FileInfo(context, R.drawable.list_thumbnail_blank,
		    		file[i].getName(), Long.toString(file[i].length()), 0));
		}
		list_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the FTP work and drops the reference before the activity is torn down.
		if(ftp != null) {
			ftp.stop();
			ftp = null;
		}
		dbHandler.close();
		super.onDestroy();
	}
	
	/************************************************************************
	 *	1. App Class Section
	 *	1). FileInfo => 	파일정보를 리스트로 볼 수 있게 재구성
	 *	2). PlayAdapter	=>	리스트 형태로 관리할 수 있게 가공
	 ************************************************************************/
	private class FileInfo {
		private int file_img;
		private String file_name;
		private String file_size;
		private int date_type;
		
		/**
		 * One list row: the icon resource, the name shown and matched by the filters, the size in
		 * bytes as text, and the date type.
		 */
		FileInfo(Context context, int file_img, String file_name, String file_size, int date_type) {
			this.file_img = file_img;
			this.file_name = file_name;
			this.file_size = file_size;
			this.date_type = date_type;
		}
		
		public int getFileImg() {
	 		return file_img;
	 	}
		public String getFileName() {
	 		return file_name;
	 	}
		public String getFileSize() {
	 		return file_size;
	 	}
		public int getDateType() {
	 		return date_type;
	 	}
	}
	
	private class PlayAdapter extends ArrayAdapter<FileInfo> {
    	private LayoutInflater mInflater;
    	
    	public PlayAdapter(Context context, ArrayList<FileInfo> object) {
    		super(context, 0, object);
    		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	@Override
    	public View getView(int position, View v, ViewGroup parent) {
    		View view = v;
    		
    		if(view == null) {
    			view = mInflater.inflate(R.layout.ftpfilelist_item, null);
    		}
    		
    		if(getCount() >= position) {
    			FileInfo data = getItem(position);
    			if(!data.equals("")) {
    				ImageView iv = (ImageView)view.findViewById(R.id.id_icon);
    				TextView tv = (TextView)view.findViewById(R.id.file_name);
    				TextView tv2 = (TextView)view.findViewById(R.id.file_size);
    				float file_size;
    				String size;
    				
    				file_size = (float)(Math.round((Float.parseFloat(data.getFileSize())/1024/1024)*100))/100;
    				
    				if(file_size == 0){
    					size = "";
    					tv2.setVisibility(View.GONE);
    				} else {
    					if(file_size < 1){
    						file_size = (float)(Math.round((Float.parseFloat(data.getFileSize())/1024)*100))/100;
    						size = file_size + "KB";
    					} else {
    						size = file_size + "MB";
    					}
    				}
    				
    				// Icon, size and name are filled only for names containing a dot.
    				if(data.getFileName().indexOf(".") > -1){
    					iv.setImageResource(data.getFileImg());
    					tv2.setText(size);
    					tv.setText(data.getFileName());
    				}
    			}
    		}
    		return view;
    	}
	}
}
