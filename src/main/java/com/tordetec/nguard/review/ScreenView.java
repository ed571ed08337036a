/*
 * Shows the screenshot images from a "screenshot" folder under the save path loaded by
 * SetupXMLManager, in a Gallery strip with a large ImageSwitcher preview and date, time and
 * camera-position labels taken from each file name. onCreate reads the starting position and file
 * name from the intent, builds screenshotPath, then calls getBitmap to list, sort and decode the
 * folder into fileArray and bitmap, which share the same index order. ScreenAdapter and
 * onItemSelected both read those two arrays by gallery position. A long press deletes a file and
 * calls getBitmap again, onPause reloads the arrays too, and onDestroy recycles the bitmaps after
 * a successful load.
 */
package com.tordetec.nguard.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tordetec.nguard.R;
import com.tordetec.nguard.accountsetting.SetupXMLManager;

import java.io.File;
import java.util.Arrays;

public class ScreenView extends Activity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory  {

	private Gallery screenGallery;
	private ImageSwitcher imageswitcher;
	private TextView screenDate;
	private TextView screenTime;
	private TextView screenPos;

	private LinearLayout previewLeft;
	private LinearLayout previewRight;

	private ScreenAdapter screenAdapter;
	private SetupXMLManager setupXMLManager;

	/**
	 * Decoded images, index-aligned with fileArray after getBitmap; can be shorter than fileArray
	 * when more than 170 files are present.
	 */
	private Bitmap[] bitmap;
	private Context context;

	private File[] fileArray;

	private String fileDate;
	private String fileTime;
	private String filePos = "";
	private String folderName;
	private String screenshotPath;

	/**
	 * Last result of getBitmap: 1 when images were loaded, -1 when the folder does not exist, -2
	 * when it is empty.
	 */
	private int bitmapReader;
	View.OnClickListener onClickBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			finish();
		}
	};

	AdapterView.OnItemLongClickListener galleryitemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

			// The gallery position indexes fileArray directly because the adapter serves bitmap in
			// the same sorted order.
			deleteAlretDialog(fileArray[position]);
			Log.i("ji", "fileArray[pos]"+String.valueOf(fileArray[position]));

			return true;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.screenview);
		Intent intent = getIntent();
		// The extra is turned into text and then parsed, so an Integer or a numeric String extra
		// both work.
		int position = Integer.parseInt(intent.getExtras().get("Position").toString());
		String imgfile = intent.getExtras().getString("fileName").toString();
		String path = intent.getExtras().getString("screenshotPath").toString();

		Log.i("ji", "Intent Position : " + position);
		Log.i("ji", "Intent FileName : " + imgfile);
		Log.i("ji", "Intent FilePath : " + path);

		screenGallery	= (Gallery)findViewById(R.id.screengallery);
		screenDate = (TextView)findViewById(R.id.screendate);
		screenTime = (TextView)findViewById(R.id.screentime);
		screenPos = (TextView)findViewById(R.id.screenpos);

		previewLeft = (LinearLayout)findViewById(R.id.preview_layout_left);
		previewRight = (LinearLayout)findViewById(R.id.preview_layout_right);

		imageswitcher = (ImageSwitcher)findViewById(R.id.imgswitcher);
		
	
		try
		{
			// Names are read by position: eight date digits, a separator, six time digits, a
			// separator, then a position letter, so "12345678" becomes "1234-56-78" and chars 9 to
			// 14 "123456" become "12:34:56".
			fileDate = imgfile.substring(0, 4) + "-" + imgfile.substring(4, 6) + "-" + imgfile.substring(6, 8);
			fileTime = imgfile.substring(9, 11)+":"+imgfile.substring(11, 13)+":"+imgfile.substring(13, 15);
			filePos = imgfile.substring(16, 17);
		}
		catch (Exception e) {
			// A name shorter than 17 characters throws here, leaving the fields unset from that
			// point on; filePos then stays "".
			Log.e("ji", e.getMessage());
		}

		setupXMLManager = new SetupXMLManager(this);
		try
		{
			String packageName = this.getPackageName();
			folderName = "screenshot";
			Log.i("ji","Package Name"+packageName);
			Log.i("ji","Folder Name"+folderName);

			// Folder is the loaded save path plus "/screenshot".
			screenshotPath = setupXMLManager.loadSavePath()+"/"+folderName;
			Log.i("ji","Screen Shot Path"+screenshotPath);
		}
		catch(Exception e) {
			e.printStackTrace();
			msgAlertDialog(getResources().getString(R.string.SD_CARD_ERR));
			// Returning here leaves the gallery without an adapter, so screenAdapter stays null.
			return;
		}
		// Must be set before getBitmap, whose sort-error Toast uses context.
		context = this;
		bitmapReader = getBitmap();

		// Views are wired only when images were loaded; otherwise screenAdapter stays null, which
		// onPause checks, and no long-click listener is attached.
		if(bitmapReader == 1) {

			imageswitcher.setFactory(this);
			imageswitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			imageswitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			String camerapos = getCameraPos(filePos);
			screenDate.setText(fileDate);
			screenTime.setText(fileTime);
			screenPos.setText(camerapos);


			screenGallery.setSpacing(5);
			screenAdapter = new ScreenAdapter(this);
			screenGallery.setAdapter(screenAdapter);
			// Selecting the starting item fires onItemSelected, which fills the large preview and
			// labels.
			screenGallery.setSelection(position); //첫번째 선택한 아이템 위치 파라메터
			screenGallery.setOnItemSelectedListener(this);
			screenGallery.setOnItemLongClickListener(galleryitemLongClick);
		}
	}
	/**
	 * Serves the activity's bitmap array to the gallery, with labels parsed from the matching
	 * fileArray entry.
	 */
	public class ScreenAdapter extends BaseAdapter {

		private LayoutInflater layoutinflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private Context context;

		ScreenAdapter(Context c) {

			context = c;
		}

		@Override
		public int getCount() {

			// Count follows bitmap, not fileArray, so the gallery shows at most 170 items.
			return (bitmap==null)?0:bitmap.length;
		}

		@Override
		public Object getItem(int position) {

			return bitmap[position];
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			String fileName;
			String camerapos;

			if(null == v) {
				v = layoutinflater.inflate(R.layout.gallery_view, parent, false);
			}
			// Reuses the activity's fileDate and filePos fields as scratch; the header labels are
			// not touched because they are only updated by setText elsewhere.
			fileName = fileArray[position].getName().toString();
			try{
				
				fileDate = fileName.substring(0, 4) + "-" + fileName.substring(4, 6) + "-" + fileName.substring(6, 8);
				filePos = fileName.substring(16, 17);
			}
			catch (Exception e) {
				Log.e("ji", e.getMessage());
			}

			ImageView imgView = (ImageView)v.findViewById(R.id.galleryimgView);
			imgView.setImageBitmap(bitmap[position]);
			v.setBackgroundResource(R.drawable.galleryitem_select);

			TextView postxtView = (TextView)v.findViewById(R.id.postextView);
			TextView datetxtView = (TextView)v.findViewById(R.id.datetextView);
			camerapos = getCameraPos(filePos);
			postxtView.setText(camerapos);
			datetxtView.setText(fileDate);
			return v;
		}
	}
	/**
	 * Maps the letters F, B, L and R to localized front, rear, left and right strings; any other
	 * letter yields null.
	 */
	public String getCameraPos(String pos) {
		
		String cameraPos = null;
		if(pos.equals("F")) {
			cameraPos = getResources().getString(R.string.FRONT);
		}
		else if(pos.equals("B")) {
			cameraPos = getResources().getString(R.string.REAR);
		}
		else if(pos.equals("L")) {
			cameraPos = getResources().getString(R.string.LEFT);
		}
		else if(pos.equals("R")) {
			cameraPos = getResources().getString(R.string.RIGHT);
		}
		return cameraPos;
	}
	/**
	 * Rebuilds fileArray and bitmap from screenshotPath and returns 1, -1 or -2 as described for
	 * bitmapReader.
	 */
	public int getBitmap() {
		File file = new File(screenshotPath);
		int fileListLengh;
		int returnValue = 1;

		if(!file.exists()) {
			returnValue = -1;
		}
		else
		{
			if(file.list().length >=1) {
				fileListLengh = file.list().length;
				if( bitmap  != null) {
					bitmap = null;
				}
				if( fileArray != null) {
					fileArray = null;
				}
				fileArray = new File[fileListLengh];

				// listFiles gives no guaranteed order, so the array is sorted below before
				// decoding.
				fileArray = file.listFiles();
				Log.i("cs", "FILE LIST : "+Arrays.toString(fileArray));
				// Over 170 files only the first 170 after sorting, the newest ones, are decoded,
				// and a dialog warns the user.
				if(fileListLengh > 170) {
					msgAlertDialog(getResources().getString(R.string.FILE_MANY_MSG));
					fileListLengh = 170;
				}
				try {
					// A name that is too short or holds non-digits throws from the sort; the Toast
					// is shown and decoding continues on the partly sorted array.
					fileArray = insertionSort(fileArray);
				}
				catch(NumberFormatException | StringIndexOutOfBoundsException e) {
					Toast.makeText(context, getResources().getString(R.string.FILE_TYPE_ERR_1) +
										   " 'SD-CARD/"+folderName+"' "+
										   getResources().getString(R.string.FILE_TYPE_ERR_2), Toast.LENGTH_SHORT).show();
				}
				bitmap = new Bitmap[fileListLengh];

				for(int i = 0; i < bitmap.length; i++) {
					// decodeFile returns null for files it cannot decode, which leaves null slots
					// that onDestroy's catch covers.
					bitmap[i] = BitmapFactory.decodeFile(fileArray[i].getAbsolutePath());
				}
				Log.i("cs", "Bitmap Create Num : "+bitmap.length);
			}
			else {
				bitmap = null;
				returnValue = -2;
			}
		}

		return returnValue;
	}
	/**
	 * Sorts newest first by the date number in chars 0 to 7, then the time number in chars 9 to
	 * 14. Each element shifts left past smaller keys and also past equal ones. Example with date
	 * keys 1, 3, 2: 3 moves before 1 giving 3, 1, 2, then 2 moves before 1 giving 3, 2, 1.
	 */
	public File[] insertionSort(File[] arr) {

		for(int index = 1; index < arr.length; index++) {
			File tmp = arr[index];
			int j = index;

			// Each of the three alternatives checks j > 0 itself, since && binds tighter than ||.
			while(j > 0	&& 
			   ((Integer.parseInt(arr[j-1].getName().substring(0,8))) < (Integer.parseInt(tmp.getName().substring(0,8)))) ||
			   ((j > 0) && ((Integer.parseInt(arr[j-1].getName().substring(0,8)) == (Integer.parseInt(tmp.getName().substring(0,8))))) && 
						 (Integer.parseInt(arr[j-1].getName().substring(9, 15)))   < (Integer.parseInt(tmp.getName().substring(9, 15)))) ||
			   ((j > 0) && (Integer.parseInt(arr[j-1].getName().substring(0,8)) == (Integer.parseInt(tmp.getName().substring(0,8))) &&
						 (Integer.parseInt(arr[j-1].getName().substring(9, 15)))   == (Integer.parseInt(tmp.getName().substring(9, 15)))))) {
				arr[j] = arr[j-1];
				j--;
			}
			arr[j]= tmp;
		}
		return arr;
	}
	/**
	 * Returns -1 when external storage is shared over USB mass storage and cannot be read by the
	 * app, otherwise 1.
	 */
	public int getSDCardStatus() {
		int returnValue = 1;
		String ext = Environment.getExternalStorageState();
		if(ext.equals(Environment.MEDIA_SHARED)) {
			returnValue = -1;
		}
		return returnValue;
	}
	private void msgAlertDialog(String msg) {

	    // Information-only dialog; the OK button just dismisses it.
	    new AlertDialog.Builder(this)
		   				.setIcon(R.drawable.icon)
		   				.setTitle(R.string.app_name)
		   				.setMessage(msg)
		   				.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
		   					@Override
		   					public void onClick(DialogInterface dialog, int which) {
		   					}
		   				}).show();
	}
	private void deleteAlretDialog(final File ImageFile) {

	    new AlertDialog.Builder(this)
		   				.setIcon(R.drawable.icon)
		   				.setTitle(R.string.app_name)
		   				.setMessage(getResources().getString(R.string.DELETE_QUESTION))
		   				.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
		   					@Override
		   					public void onClick(DialogInterface dialog, int which) {
		   						boolean delete;
		   						// The file is deleted only after the user confirms with OK.
		   						delete = ImageFile.delete();
		   						
		   						if(delete) {
		   							Toast.makeText(context, getResources().getString(R.string.FILE_DEL_OK), Toast.LENGTH_SHORT).show();
		   							
		   							// The list is reloaded only when storage is readable;
		   							// otherwise the old arrays stay.
		   							if(getSDCardStatus() == -1) {
		   								Toast.makeText(context, getResources().getString(R.string.SD_CARD_ERR), Toast.LENGTH_SHORT).show();
		   							}
		   							else {
		   								bitmapReader = getBitmap();
		   								// With the folder now empty or gone, the header shows
		   								// placeholder values and the preview is cleared.
		   								if(bitmapReader != 1) {
		   									screenDate.setText("0000-00-00");
		   									screenTime.setText("00:00:00");
		   									screenPos.setText("");
		   									imageswitcher.setImageDrawable(null);
		   								}
		   							}
		   						}
		   						else {
		   							Toast.makeText(context, getResources().getString(R.string.FILE_DEL_ERR), Toast.LENGTH_SHORT).show();
		   						}
		   						// Makes the gallery read getCount again from the rebuilt bitmap
		   						// array.
		   						screenAdapter.notifyDataSetChanged();
		   					}
		   				}).setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
		   				})
		   				.show();
	}
	@Override
	protected void onPause() {

		super.onPause();
		// Reloads the arrays so files changed outside the screen are picked up; the adapter
		// refresh is skipped when none was created.
		bitmapReader = getBitmap();
		// the adapter only exists when screenshots were found in onCreate
		if (screenAdapter != null) {
			screenAdapter.notifyDataSetChanged();
		}

		Log.i("cs", "onResume");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles only after a successful last load; null slots from undecodable files throw and
		// are caught.
		if (bitmapReader == 1) {
			for(int i= 0; i < bitmap.length; i++) {
				try {
					
					bitmap[i].recycle();
					bitmap[i] = null;
				}
				catch(NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * Shows both arrows, then hides the left one at the first item and the right one at the last.
	 * With five images, position 0 hides left and position 4 hides right; with one image both are
	 * hidden.
	 */
	public void previewArrow (int viewSet) {
		int imgLength = bitmap.length-1;
		previewLeft.setVisibility(View.VISIBLE);
		previewRight.setVisibility(View.VISIBLE);
		if(viewSet ==0) {
			
			if(bitmap.length ==1) {
				
				previewLeft.setVisibility(View.INVISIBLE);
				previewRight.setVisibility(View.INVISIBLE);
			}
			else {
				previewLeft.setVisibility(View.INVISIBLE);
			}
		}
		else if (viewSet == imgLength) {
			previewRight.setVisibility(View.INVISIBLE);
		}
		
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    	
    	// The large preview uses the bitmap at the same index as the selected gallery item.
    	Drawable drawable = new BitmapDrawable(bitmap[position]);
    	imageswitcher.setImageDrawable(drawable);
    	String fileName;
    	String camerapos;
    	
    	Log.i("ji", "Position"+position);
    	Log.i("ji", "Bitmap Length"+bitmap.length);
    	
    	
    	screenAdapter.notifyDataSetChanged();
    	previewArrow(position);
    	
    	// Parses the selected file's name with the same character positions as onCreate; a short
    	// name leaves the labels unchanged.
    	try { //파일명 읽는 예외처리 
    		fileName = fileArray[position].getName().toString();
    		
    		fileDate = fileName.substring(0, 4) + "-" + fileName.substring(4, 6) + "-" + fileName.substring(6, 8);
    		fileTime = fileName.substring(9, 11)+":"+fileName.substring(11, 13)+":"+fileName.substring(13, 15);
    		filePos = fileName.substring(16, 17);
    		
    		camerapos = getCameraPos(filePos);
    		screenDate.setText(fileDate);
    		screenTime.setText(fileTime);
    		screenPos.setText(camerapos);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {


	}

	/**
	 * Called by the ImageSwitcher to create each child view it switches between, stretched to fill
	 * the frame.
	 */
	@Override
	public View makeView() {

		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.FIT_XY);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
	}
}
