/*
 * Shows how much of the storage at OptionActivity.mSDpath is used and previews how modes A, B and
 * C would split its total size. onCreate sizes the volume with StatFs, shows used over total as
 * text and on a progress bar, and fills the mode spinner; each selection then sets a second bar
 * and a text line from fixed fractions of the total. Byte counts go through two conversions:
 * formatSize builds readable text with a unit, and longTostring reduces a count to whole mebibytes
 * so it fits the int range of the progress bars.
 */
package com.tordetec.nguard.sdsetup;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordetec.nguard.R;

import java.io.File;

public class MemoryInfo extends Activity implements OnItemSelectedListener{
	/**
	 * Both formatting methods divide by this, so KB, MB and GB here are powers of 1024.
	 */
	private final long unitSize = 1024;
	private TextView memAll, modeTypeText;
	private ProgressBar memProgressBar, modeProgressBar;
	private Spinner modeTypespin;
	private Button memoryConfirmbtn;
	/**
	 * The index in this array is the position onItemSelected branches on.
	 */
	private String[] modeType = {"A","B","C"};
	private long memAllsize, memAvailsize, memUsedsize;
	
    protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.memoryinfo);
		
		memAllsize = getExternalMemorySize();
		memAvailsize = getAvailableMemorySize();
		memUsedsize = memAllsize - memAvailsize;

		memAll = (TextView) findViewById(R.id.memory_size_txt);
		memProgressBar = (ProgressBar) findViewById(R.id.memoryBar);
		modeProgressBar = (ProgressBar) findViewById(R.id.memory_mode_Bar);
		modeTypespin = (Spinner) findViewById(R.id.memory_mode_spin);
		modeTypeText = (TextView) findViewById(R.id.memory_mode_txt);
		memoryConfirmbtn = (Button) findViewById(R.id.memoryConfirmbutton);

		// Without the option file none of the widgets are filled, and the spinner gets no adapter
		// or listener.
		if(OptionActivity.optioniniFile.exists()){
	  		try{
	  			String temp = formatSize(memUsedsize)+" / "+formatSize(memAllsize);
	  			memAll.setText(temp);
	  			Log.i("Memory Size", temp);
	  			
	  			// adapter for spinner
				ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modeType);
				modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				modeTypespin.setAdapter(modeAdapter);
				modeTypespin.setOnItemSelectedListener(this);	
				modeTypeText.setTextColor(Color.BLACK);

				// Bars count in whole mebibytes: a 32 GiB volume gives a maximum of 32768, well
				// inside int range, while its byte count would not fit.
				memProgressBar.setMax(Integer.parseInt(longTostring(memAllsize)));
				memProgressBar.setProgress(Integer.parseInt(longTostring(memUsedsize)));
				
				modeProgressBar.setMax(Integer.parseInt(longTostring(memAllsize)));
				
	  		}
	  		catch(Exception e){
	  			e.printStackTrace();
	  		}
		}
		
		memoryConfirmbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();				
			}
		});
    }
    
    public static long getExternalMemorySize(){
		File fpath = new File(OptionActivity.mSDpath);
		
		StatFs sfs = new StatFs(fpath.getPath());
		// Held as long so the product below is computed in 64 bits; block size times count
		// overflows int on volumes over 2 GiB.
		long blockSize = sfs.getBlockSize();
		long blockCount = sfs.getBlockCount();
		
		Log.i("File Path", ""+fpath);
		Log.i("File getPath()", ""+fpath.getPath());

		return blockSize * blockCount;
	}
	
	public long getAvailableMemorySize(){
		File fpath = new File(OptionActivity.mSDpath);
		StatFs sfs = new StatFs(fpath.getPath());
		
		// The cast applies to the block size before the multiply, giving a long product for the
		// same reason.
		return (long)sfs.getBlockSize()*sfs.getAvailableBlocks();
	}
    

	private String formatSize(long size) {
	    String suffix = null;

	    // Divides by 1024 at most three times, truncating each step, so 5,000,000,000 bytes
	    // becomes 4882812 KB, then 4768 MB, then "4 GB".
	    if (size >= unitSize) {
	        suffix = " KB";
	        size /= unitSize;
	        if (size >= unitSize) {
	            suffix = " MB";
	            size /= unitSize;
	            if (size >= unitSize) {
	                suffix = " GB";
	                size /= unitSize;
	            }
	        }
	    }

	    StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

	    // Inserts a dot every three digits from the right as a thousands separator; 1000 bytes
	    // stays below the KB threshold and prints as "1.000" with no unit.
	    int commaOffset = resultBuffer.length() - 3;
	    while (commaOffset > 0) {
	        resultBuffer.insert(commaOffset, '.');
	        commaOffset -= 3;
	    }

	    Log.i("ResultBuffer Length", ""+resultBuffer.toString().length());
	    Log.i("ResultBuffer", ""+resultBuffer);
	    
	    if (suffix != null) resultBuffer.append(suffix);
	    return resultBuffer.toString();
	}
	
	private String longTostring(long size) {
	    // Two divisions give whole mebibytes with the remainder dropped, so anything under 1 MiB
	    // yields "0".
	    size /= unitSize;
	    size /= unitSize;

	    StringBuilder resultsize = new StringBuilder(Long.toString(size));
	    
	    return resultsize.toString();
	}
	
	public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
		// Mode A splits the total 50/25/25 between drive, parking and crash, B 25/50/25, and C
		// 75/25 with no parking share.
		long driveA = (long)(memAllsize*0.5);
    	long parkingA = (long)(memAllsize*0.25);
    	long crashA = (long)(memAllsize*0.25);
    	
    	long driveB = (long)(memAllsize*0.25);
    	long parkingB = (long)(memAllsize*0.5);
    	long crashB = (long)(memAllsize*0.25);

    	long driveC = (long)(memAllsize*0.75);
    	long crashC = (long)(memAllsize*0.25);
    	
    	Log.i("Memory Drive A", ""+driveA);
    	Log.i("Memory Parking A", ""+parkingA);
    	Log.i("Memory Crash A", ""+crashA);

    	Log.i("Memory Drive B", ""+driveB);
    	Log.i("Memory Parking B", ""+parkingB);
    	Log.i("Memory Crash B", ""+crashB);

    	Log.i("Memory Drive C", ""+driveC);
    	Log.i("Memory Crash C", ""+crashC);
    	
    	if(pos == 0){
    		// Primary progress marks the drive share and secondary progress the drive plus parking
    		// shares; on a 32768 MiB bar, mode A gives 16384 and 24576.
    		modeProgressBar.setProgress(Integer.parseInt(longTostring(driveA)));
    		modeProgressBar.setSecondaryProgress(Integer.parseInt(longTostring(driveA)) + Integer.parseInt(longTostring(parkingA)));
    		modeTypeText.setText(getResources().getString(R.string.MODE_DRIVE)+": "+formatSize(driveA)+" / "+getResources().getString(R.string.MODE_PARKING)+": "+formatSize(parkingA)+" / "+getResources().getString(R.string.MODE_CRASH)+": "+formatSize(crashA));
    	}
    	else if(pos == 1){
    		modeProgressBar.setProgress(Integer.parseInt(longTostring(driveB)));
    		modeProgressBar.setSecondaryProgress(Integer.parseInt(longTostring(driveB)) + Integer.parseInt(longTostring(parkingB)));
    		modeTypeText.setText(getResources().getString(R.string.MODE_DRIVE)+": "+formatSize(driveB)+" / "+getResources().getString(R.string.MODE_PARKING)+": "+formatSize(parkingB)+" / "+getResources().getString(R.string.MODE_CRASH)+": "+formatSize(crashB));
    	}
    	else if(pos == 2){
    		modeProgressBar.setProgress(Integer.parseInt(longTostring(driveC)));
    		// Mode C has no parking part, so the secondary mark is drive plus crash, which fills
    		// the bar up to truncation.
    		modeProgressBar.setSecondaryProgress(Integer.parseInt(longTostring(driveC)) + Integer.parseInt(longTostring(crashC)));
    		modeTypeText.setText(getResources().getString(R.string.MODE_DRIVE)+": "+formatSize(driveC)+" / "+getResources().getString(R.string.MODE_CRASH)+": "+formatSize(crashC));
    	}
	}

	/**
	 * Leaves the last shown split in place.
	 */
	public void onNothingSelected(AdapterView<?> arg) {
		
	}
}
