/*
 * Shows the screenshots in <save folder>/screenshot as a grid, in the order ScreenView uses, and
 * reloads them on every onResume. A tap opens ScreenView with the position, file name and folder.
 * The menu switches to delete mode, where taps toggle checkboxes and the delete button removes the
 * checked files, then reloads. fileArray, bitmap and checked are parallel arrays rebuilt together
 * in loadFiles.
 */
package com.tordetec.nguard.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;

import java.io.File;

// 스크린샷 목록 (최신 순), 선택 삭제
public class ReView extends Activity {
	private GridView gridView;
	private Button btn_sel_delete;
	private Button btn_sel_cancel;
	private GridAdapter gridAdapter;
	private SetupXMLManager setupXMLManager;

	private File[] fileArray;
	private Bitmap[] bitmap;
	/**
	 * Indexed like fileArray, and replaced with a fresh all-false array on each load and each
	 * change of mode.
	 */
	private boolean[] checked;
	private boolean is_delete_mode = false;
	private String screenshotPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.review);

		gridView = (GridView) findViewById(R.id.gridView);
		btn_sel_delete = (Button) findViewById(R.id.sel_del_btn);
		btn_sel_cancel = (Button) findViewById(R.id.sel_cancel_btn);
		btn_sel_delete.setOnClickListener(onClickDelete);
		btn_sel_cancel.setOnClickListener(onClickCancel);

		setupXMLManager = new SetupXMLManager(this);
		gridAdapter = new GridAdapter(this);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(onItemClick);
		setDeleteMode(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ScreenView 에서 삭제했을 수 있으므로 다시 읽는다
		loadFiles();
	}

	// ScreenView 와 같은 순서로 읽는다 (ScreenView.getBitmap)
	private void loadFiles() {
		screenshotPath = setupXMLManager.loadSavePath() + "/screenshot";
		// listFiles returns null for a missing or unreadable folder, and that case becomes an
		// empty list.
		File[] files = new File(screenshotPath).listFiles();
		if (files == null) {
			files = new File[0];
		}
		try {
			// If a name cannot be parsed, the exception leaves files holding the array it had
			// before the call. That listing order is shown, and a toast reports the file type
			// error.
			files = new ScreenView().insertionSort(files);
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			Toast.makeText(this, getResources().getString(R.string.FILE_TYPE_ERR_1) + " 'screenshot' "
					+ getResources().getString(R.string.FILE_TYPE_ERR_2), Toast.LENGTH_SHORT).show();
		}
		fileArray = files;
		bitmap = new Bitmap[files.length];
		for (int i = 0; i < files.length; i++) {
			// Every image is decoded at full size on the main thread. decodeFile returns null for
			// files it cannot read, and such a cell shows no image.
			bitmap[i] = BitmapFactory.decodeFile(files[i].getAbsolutePath());
		}
		// A fresh array sized to the new list drops any old selections, so indexes cannot point
		// past the end.
		checked = new boolean[files.length];
		gridAdapter.notifyDataSetChanged();
		if (files.length == 0) {
			Toast.makeText(this, R.string.NOTHING, Toast.LENGTH_SHORT).show();
		}
	}

	private void setDeleteMode(boolean on) {
		is_delete_mode = on;
		// checked is still null when onCreate calls this before the first load in onResume.
		if (checked != null) {
			checked = new boolean[checked.length];
		}
		btn_sel_delete.setVisibility(on ? View.VISIBLE : View.GONE);
		btn_sel_cancel.setVisibility(on ? View.VISIBLE : View.GONE);
		gridAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, getResources().getString(R.string.SELECT_DELETE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			setDeleteMode(true);
		}
		return super.onOptionsItemSelected(item);
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (is_delete_mode) {
				// In delete mode a tap only flips the checkbox state, and the grid redraws from
				// the array.
				checked[position] = !checked[position];
				gridAdapter.notifyDataSetChanged();
			} else {
				Intent intent = new Intent(ReView.this, ScreenView.class);
				// The position is passed along with the name and folder, so ScreenView can find
				// the same file in its own ordering.
				intent.putExtra("Position", position);
				intent.putExtra("fileName", fileArray[position].getName());
				intent.putExtra("screenshotPath", screenshotPath);
				startActivity(intent);
			}
		}
	};

	View.OnClickListener onClickDelete = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean ok = true;
			for (int i = 0; i < fileArray.length; i++) {
				// Every checked file is tried even after one fails. A single failure turns the
				// toast into the error message.
				if (checked[i] && !fileArray[i].delete()) {
					ok = false;
				}
			}
			Toast.makeText(ReView.this, ok ? R.string.FILE_DEL_OK : R.string.FILE_DEL_ERR, Toast.LENGTH_SHORT).show();
			// The reload rebuilds the arrays first, then leaving delete mode clears the new checks
			// and hides the buttons.
			loadFiles();
			setDeleteMode(false);
		}
	};

	View.OnClickListener onClickCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setDeleteMode(false);
		}
	};

	private class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		GridAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// fileArray is null until the first load, so the grid shows nothing before then.
			return (fileArray == null) ? 0 : fileArray.length;
		}

		@Override
		public Object getItem(int position) {
			return fileArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.grid_view, parent, false);
			}
			ImageView img = (ImageView) v.findViewById(R.id.gridimgView);
			CheckBox check = (CheckBox) v.findViewById(R.id.gridcheckDelete);
			img.setImageBitmap(bitmap[position]);
			check.setVisibility(is_delete_mode ? View.VISIBLE : View.GONE);
			// Views are recycled, so the checkbox state always comes from checked and not from the
			// reused view.
			check.setChecked(checked[position]);
			return v;
		}
	}
}
