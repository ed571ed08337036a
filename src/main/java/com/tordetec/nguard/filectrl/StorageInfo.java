/*
 * Holds a storage root path together with its kind, TYPE_SDCARD or TYPE_USB, as chosen by
 * SDCardReader.findStorage. Both values are fixed at construction.
 */
package com.tordetec.nguard.filectrl;

public class StorageInfo {
	public static final int TYPE_SDCARD = 1;
	public static final int TYPE_USB = 2;
	
	private String path;
	private int type;
	
	public StorageInfo(String path, int type){
		this.path = path;
		this.type = type;
	}
	
	public String getPath(){
		return path;
	}
	
	public int getType(){
		return type;
	}
}
