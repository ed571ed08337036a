/*
 * Lists the AVI files in the save folder, sorted by the digits in their names, newest first by
 * default. DrawThumb fills in thumbnails in the background and signals h_update_image so the list
 * can redraw. The list is rebuilt on every onResume. The menu toggles the sort order or opens
 * FileDeleteActivity with the current names and folder. Tapping a row hands the file to a video
 * player. The event filter buttons of the shared layout are hidden.
 */
package com.tordetec.nguard.localfileview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;
import com.tordetec.nguard.filectrl.AVIFileFilter;
import com.tordetec.nguard.filectrl.DrawThumb;
import com.tordetec.nguard.filectrl.FileDeleteActivity;
import com.tordetec.nguard.filectrl.LocalFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

// 카메라에서 내려받은 동영상 (저장 폴더의 AVI 파일)
public class LocalFileListActivity extends Activity {
	private ListView list_file;
	private LocalPlayAdapter list_adapter;
	private ArrayList<LocalFileInfo> list_item;
	private SetupXMLManager setupXMLManager;
	private DrawThumb draw_thumb;
	private String save_path;
	private final int ASC = 0;
	private final int DESC = 1;
	/**
	 * DESC reverses the digit comparison, so the largest date and time comes first.
	 */
	private int sort_type = DESC; //정렬 Flag

	/**
	 * Created on the main thread, so notifyDataSetChanged runs there even when DrawThumb posts
	 * from its worker.
	 */
	Handler h_update_image = new Handler() {
		public void handleMessage(Message msg) {
			list_adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ftpfilelistactivity);
		setTitle(R.string.MY_FOLDER_PATH);
		((TextView) findViewById(R.id.title_name)).setText(R.string.MY_FOLDER_PATH);
		// 이벤트 필터는 메모리카드/FTP 목록에서만 쓴다
		for (int id : new int[] { R.id.btn_all, R.id.btn_driving, R.id.btn_parking, R.id.btn_normal, R.id.btn_motion, R.id.btn_shock })
			findViewById(id).setVisibility(View.GONE);

		setupXMLManager = new SetupXMLManager(this);
		draw_thumb = new DrawThumb();
		list_file = (ListView) findViewById(R.id.list_play);
		list_item = new ArrayList<LocalFileInfo>();
		list_adapter = new LocalPlayAdapter(this, list_item);
		list_file.setAdapter(list_adapter);
		list_file.setOnItemClickListener(onItemClick);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 삭제 화면에서 돌아오면 다시 읽는다
		loadFile();
	}

	@Override
	protected void onDestroy() {
		// Stops the thumbnail worker before the activity is torn down.
		draw_thumb.stop();
		super.onDestroy();
	}

	public void loadFile() {
		save_path = setupXMLManager.loadSavePath();
		// listFiles returns null when the folder is missing or unreadable, and that case becomes
		// an empty list.
		File[] files = new File(save_path).listFiles(new AVIFileFilter());
		if (files == null) {
			files = new File[0];
		}
		// 파일 이름의 날짜/시간 숫자 순 (yyyyMMdd_HHmmss_XX.avi, EDRc_yyyyMMdd_HHmmss.avi)
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				// Strips a leading "EDR" plus one digit and then every non-digit, and compares the
				// remaining digit strings as text. For example, "12345678_901234_AB.avi" becomes
				// "12345678901234". Equal-length digit strings compare the same way as numbers.
				int c = f1.getName().replaceAll("^EDR\\d|[^0-9]", "").compareTo(f2.getName().replaceAll("^EDR\\d|[^0-9]", ""));
				return sort_type == DESC ? -c : c;
			}
		});

		// The old pass is stopped before the list it walks is cleared and refilled.
		draw_thumb.stop();
		list_item.clear();
		for (File f : files) {
			// The first argument is null, and the size is stored as a string of the byte count;
			// getView parses it back.
			list_item.add(new LocalFileInfo(null, f.getName(), String.valueOf(f.length())));
		}
		list_adapter.notifyDataSetChanged();
		// The new pass reads the files from save_path, so it must start after save_path has been
		// refreshed above.
		draw_thumb.start(list_item, h_update_image, save_path, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, getResources().getString(R.string.SORT_FILE));
		menu.add(0, 2, 0, getResources().getString(R.string.DELETE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// Toggles between ASC and DESC and reloads the list right away.
			sort_type = (sort_type == DESC) ? ASC : DESC;
			loadFile();
		} else if (item.getItemId() == 2) {
			Intent i = new Intent(this, FileDeleteActivity.class);
			ArrayList<String> names = new ArrayList<String>();
			for (LocalFileInfo info : list_item)
				names.add(info.getFileName());
			// The names are sent in the current display order. The list reloads in onResume when
			// the delete screen returns.
			i.putStringArrayListExtra("FILE_NAME", names);
			i.putExtra("IS_SDCARD", false);
			i.putExtra("FOLDER_PATH", save_path);
			startActivity(i);
		}
		return super.onOptionsItemSelected(item);
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// Uses the save_path from the most recent loadFile, which is the folder the list was
			// built from.
			File file = new File(save_path + "/" + list_item.get(pos).getFileName());
			Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
			mediaIntent.setDataAndType(Uri.fromFile(file), "video/avi");
			startActivity(mediaIntent);
		}
	};

	private class LocalPlayAdapter extends ArrayAdapter<LocalFileInfo> {
		private LayoutInflater mInflater;

		public LocalPlayAdapter(Context context, ArrayList<LocalFileInfo> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View v, ViewGroup parent) {
			// Recycled row views are reused, so every field is set again below.
			View view = (v == null) ? mInflater.inflate(R.layout.ftpfilelist_item, null) : v;
			LocalFileInfo data = getItem(position);
			// Bytes / 1024 gives KB, rounded to two decimals. From 1024 KB upward the size is
			// shown in MB. For example, 512000 bytes gives "500.0KB", and 3145728 bytes gives 3072
			// KB, shown as "3.0MB".
			float size = Float.parseFloat(data.getFileSize()) / 1024f;
			((ImageView) view.findViewById(R.id.id_icon)).setImageBitmap(data.getFileImg());
			((TextView) view.findViewById(R.id.file_name)).setText(data.getFileName());
			((TextView) view.findViewById(R.id.file_size)).setText(size < 1024 ? Math.round(size * 100) / 100f + "KB" : Math.round(size / 1024f * 100) / 100f + "MB");
			return view;
		}
	}
}
