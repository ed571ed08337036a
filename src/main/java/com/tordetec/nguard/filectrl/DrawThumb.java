/*
 * Makes video thumbnails on a background thread for a list of LocalFileInfo entries. Each bitmap
 * is stored in its entry, and the handler gets an empty message 0 so the UI can redraw. start
 * stops any running pass, takes the new list, handler, folder and SD card flag, then starts a new
 * thread. stop clears the flag and joins, so the loop ends after the current thumbnail.
 */
package com.tordetec.nguard.filectrl;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.ArrayList;

public class DrawThumb implements Runnable{
	private Thread thread = null;
	/**
	 * volatile so the worker loop sees a false written by stop on another thread.
	 */
	private volatile boolean is_run = false;
	private boolean is_sdcard = false;
	private Handler h_update_image;
	private ArrayList<LocalFileInfo> list_item;
	private String folder_path;
	
	public void run() {
		int count = list_item.size();
		for(int i = 0; is_run && i < count; i++){
			LocalFileInfo info = list_item.get(i);
			String video_path = folder_path + "/" + info.getFileName();
			// For the SD card, the part from parseFTPPath goes between the folder and the name,
			// with no slash added.
			if(is_sdcard){
				video_path = folder_path + SDCardReader.parseFTPPath(info.getFileName()) + info.getFileName();
			}
			Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(video_path, MediaStore.Video.Thumbnails.MICRO_KIND);
			// Files with no thumbnail keep their old image and send no message.
			if(bmThumbnail != null) {
	            info.setFileImg(bmThumbnail);
	            list_item.set(i, info);
	            h_update_image.sendEmptyMessage(0);
	        }
		}
	}
	
	public void start(ArrayList<LocalFileInfo> list_item, Handler h, String folder_path, boolean is_sdcard){
		stop();
		this.list_item = list_item;
		this.h_update_image = h;
		this.folder_path = folder_path;
		this.is_sdcard = is_sdcard;
		
		is_run = true;
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop(){
		if(thread != null){
			is_run = false;
			try {
				// Blocks the caller until the thumbnail in progress is finished.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
	}
}
