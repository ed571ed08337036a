/*
 * Holds one row's file name, its size as a string of bytes, and a thumbnail that may be null until
 * set later.
 */
package com.tordetec.nguard.filectrl;

import android.graphics.Bitmap;

public class LocalFileInfo {
	private Bitmap file_img;
	private String file_name;
	private String file_size;
		
	public LocalFileInfo(Bitmap img, String name, String size){
		file_img = img;
		file_name = name;
		file_size = size;
	}
	
	public void setFileImg(Bitmap bmp){
		file_img = bmp;
	}
	
	public Bitmap getFileImg(){
		return file_img;
	}
	
	public String getFileName(){
		return file_name;
	}
	
	public String getFileSize(){
		return file_size;
	}
}
