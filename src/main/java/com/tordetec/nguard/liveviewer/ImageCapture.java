/*
 * Saves a bitmap as a JPEG in a "screenshot" folder under the save path that SetupXMLManager
 * returns. imageCaptureStart chooses how to name the file. If the package name contains "sdvr", it
 * uses the phone's clock. Otherwise it uses the DVR's clock from the native getDvrSeconds and
 * falls back to the phone's clock when that year is out of range. imageSave writes the file, and a
 * shutter sound plays only when it reports success. A per-instance counter adds a millisecond
 * offset so that names built from the DVR time differ within the same second.
 */
package com.tordetec.nguard.liveviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.tordetec.nguard.accountsetting.SetupXMLManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ImageCapture
{
	/**
	 * imageSave clears this after each successful write; nothing in this class sets it to true.
	 */
	public boolean captureFlag;

	private Context context;
	private String nameTemp;
	private String filePath;
	private File file;
	/**
	 * Static, so each new instance replaces the sound object used by every instance.
	 */
	public static SoundEffect sound;
	/**
	 * Runs from 1 to 999 and is added as milliseconds to the DVR timestamp.
	 */
	private int mImageCount = 0; 

	SetupXMLManager setupXMLManager;
	
	ImageCapture(Context context)
	{
		this.context = context;
		this.captureFlag = false;
		nameTemp = "";

		setupXMLManager = new SetupXMLManager(context);
		context.getPackageName();
		String dir_name = "screenshot";
		// The directory is only created, via mkdirs, when a file name is built.
		filePath = setupXMLManager.loadSavePath() + "/" + dir_name;
		file = new File(filePath,"");

		sound = new SoundEffect(context);
		
	}
	
	/**
	 * Returns the folder name for the first listed substring found in pkg_url, checked in order;
	 * if none match, pkg_url itself is returned.
	 */
	public String getFolderName(String pkg_url)
	{
		String dir_name = pkg_url;
		
		/* 
			Folder Name setting.
			(Example) As to sDVR-Viewer, package name of sDVR-Viewer is "com.tordetec.sdvrviewer".
			If there is ".sdvrviewer" in pkg_url, folder name setting is dir_name = "sDVR-Viewer";
		*/
		
		if (pkg_url.indexOf("tordetec.iums") != -1)				//iUMS
			dir_name = "iUMS-Lite";										//Folder name is iUMS-Lite
		else if (pkg_url.indexOf("tordetec.sdvrviewer") != -1)	//sDVR
			dir_name = "sDVR-Viewer";									//Folder name is sDVR-Viewer
		else if (pkg_url.indexOf("speco.specoplayer") != -1)	//Speco
			dir_name = "SpecoPlayer";									//Folder name is SpecoPlayer
		else if (pkg_url.indexOf("vq.vdvr") != -1)				//vDVR
			dir_name = "vDVR-Client";									//Folder name is vDVR-Client
		else if (pkg_url.indexOf("blackhawk") != -1)			//Black
			dir_name = "Black";
		else if (pkg_url.indexOf("hdconnect") != -1)			//HD-Connect
			dir_name = "HD-Connect";
		else if (pkg_url.indexOf("iviewhd") != -1)				//i-ViewHD
			dir_name = "i-ViewHD";	
		else if (pkg_url.indexOf("md.mdviewer") != -1)				//MD-Viewer
			dir_name = "MD-Viewer";	
		else if (pkg_url.indexOf("mgate") != -1)					//Mgate
			dir_name = "Mgate";	
		else if (pkg_url.indexOf("vmax") != -1)					//vmax
			dir_name = "VMAX_HD";
		else if (pkg_url.indexOf("vonnic") != -1)					//Vonnic
			dir_name = "Microcam";
		else if (pkg_url.indexOf("y3k") != -1)					//Xvision
			dir_name = "Xvision";
		else if (pkg_url.indexOf("impaq") != -1)					//impaq
			dir_name = "impaq";
		else if (pkg_url.indexOf("impaq") != -1)					//watchbot HD
			dir_name = "WatchBot HD";
			
		return dir_name;
	}
	
	/**
	 * Returns 1 when saved, -1 when the file could not be opened, and -2 on a write error.
	 */
	public int imageCaptureStart(Bitmap mBitmap, int ch)
	{
		int retVal = 0;
		nameTemp = "";
		
	    if(context.getPackageName().indexOf("sdvr") != -1)   // file name from device time
	    { 
	    	nameTemp = getCaptureFilename(ch);
	    }
	    else  			// file name from DVR time, device time if the year is invalid
	    {
	    	nameTemp = getCaptureFileNameforDvrTime(ch);
	    	
	    	if(nameTemp.equals("ERR_YEAR"))
	    	{
	    		nameTemp = getCaptureFilename(ch);
	    	}
	    }
		
		retVal = imageSave(mBitmap, nameTemp);

		if(retVal == 1)
		{
			sound.soundPlay_Screenshot();
		}
		return retVal;
	}

	private String getCaptureFileNameforDvrTime(int ch)
	{
		String getFileName = "";
		int second = 0;
		
		// The counter is reset before it is incremented, so its value after the increment stays
		// between 1 and 999.
		if(mImageCount >= 999)
		{
			mImageCount = 0;
		}
        
        second = getDvrSeconds();
        // Appending "000" turns seconds into milliseconds; for example, 5 becomes "5000".
        String dvrtime = second + "000"; //milisecond
        
		if(!file.exists())
		{
			file.mkdirs();
		}
		
		long dvrTime = Long.parseLong(dvrtime);
		mImageCount++;
		// For example, 5000 ms plus a count of 1 gives 5001, which formats as 19700101_000005_001.
		dvrTime = dvrTime + mImageCount;
		Log.i("cs","====Long Parse : " + dvrTime);
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        // The DVR seconds are formatted as GMT with no local offset, unlike getCaptureFilename,
        // which uses the phone's default time zone.
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        final String rDate = day.format(new Date(dvrTime));
        
	    // Only years from 1971 to 2037 are accepted, so the 1970 example above returns "ERR_YEAR"
	    // and the caller falls back to the phone's clock.
	    if( (Integer.parseInt( rDate.substring( 0, 4 ) ) > 1970) && (Integer.parseInt( rDate.substring( 0, 4 ) ) < 2038)  ) //사이에 있는 값이 아니면 err 처리
	    {
		    Log.i("cs","============DATE :" + rDate);
	        getFileName = file.getAbsolutePath()+"/"+rDate+"_"+ch+".jpg";
	    }
	    else
	    {
	    	Log.i("cs","ERR_YEAR!!!!!!!!!!!!!!!!!!!" + "  YEAR :" + rDate.substring( 0, 4 ) );
	    	getFileName = "ERR_YEAR";
	    }
		return getFileName;
		
	}
	
	private String getCaptureFilename(int ch)
	{
		String temp = "";
		
		Log.i("cs","============Save DIR : "+file.getPath());

		if (!file.exists()) 
		{
			file.mkdirs();
		}

		// No counter is added here, so two captures on the same channel within the same
		// millisecond get the same name.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
		String registDate = format.format(new Date());		

		temp = file.getAbsolutePath()+"/"+registDate+"_"+ch+".jpg";

		return temp;	
	}

	/**
	 * Supplies the DVR time in seconds from native code.
	 */
	native int getDvrSeconds();
	
	private int imageSave(Bitmap mBitmao, String temp)
	{
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
	    	// Compresses at quality 100 into memory before the file is opened, so a failure to
	    	// open leaves no partial JPEG data.
	    	mBitmao.compress(Bitmap.CompressFormat.JPEG, 100, byteArray);

	    	byte[] save = byteArray.toByteArray();

		// try-with-resources closes the stream on both success and failure.
		try (FileOutputStream fos = new FileOutputStream(temp))
		{		
			fos.write(save);
			fos.flush();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			Log.e("cs","FileNotFoundException");
			return -1;
		} 
		catch (IOException e) 
		{
		e.printStackTrace();
		Log.e("cs","IOException");
		return -2;
		} 
		
		Log.i("cs","===========ImageSave");
		
		this.captureFlag = false;
		return 1;
	}
}
