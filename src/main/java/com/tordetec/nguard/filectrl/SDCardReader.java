/*
 * Finds the first removable, mounted storage volume and lists the AVI recordings under its
 * blackbox folder. The folder layout is four levels deep: year, month, day, hour. findStorage
 * picks the volume and labels it SD card or USB. readFile walks the tree and collects file names
 * and sizes. parseFTPPath maps a recording name back to its folder. getVideoContentUriFromFilePath
 * turns a local path into a URI that a player can open.
 */
package com.tordetec.nguard.filectrl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

/**
 * 블랙박스 메모리카드(또는 USB)를 찾고 녹화 파일을 읽는 클래스
 */
public class SDCardReader {
	private Context context;
	private StorageInfo storage;
	
	public SDCardReader(Context context){
		this.context = context;
	}
	
	/**
	 * Each call resets the cached volume. It returns null when no volume qualifies.
	 */
	public StorageInfo findStorage(){
		storage = null;
		StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		for(StorageVolume volume : sm.getStorageVolumes()){
			if(volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && volume.getDirectory() != null){
				String desc = volume.getDescription(context);
				// A volume counts as USB only when its description contains "USB", compared in
				// upper case. Every other match counts as an SD card.
				int type = (desc != null && desc.toUpperCase().contains("USB")) ? StorageInfo.TYPE_USB : StorageInfo.TYPE_SDCARD;
				storage = new StorageInfo(volume.getDirectory().getAbsolutePath(), type);
				// Only the first volume that qualifies is used.
				break;
			}
		}
		return storage;
	}
	
	public ArrayList<LocalFileInfo> readFile(){
		StorageInfo s = findStorage();
		if(s == null){
			// A null return means no card is present. An empty list means a card exists but holds
			// no recordings.
			return null;
		}
		ArrayList<LocalFileInfo> files = new ArrayList<LocalFileInfo>();
		// The walk starts at depth 0 under <volume>/blackbox.
		readFolder(new File(s.getPath() + "/blackbox"), 0, files);
		return files;
	}
	
	// blackbox/YY/MM/DD/HH/*.avi
	private void readFolder(File dir, int depth, ArrayList<LocalFileInfo> files){
		// Depth 4 is the hour folder. Only there are AVI files collected; the levels above are
		// searched only for subfolders.
		if(depth == 4){
			File[] avis = dir.listFiles(new AVIFileFilter());
			// listFiles returns null for a folder that is missing or unreadable, so such a folder
			// is skipped rather than stopping the walk.
			if(avis != null){
				for(File f : avis){
					// The first argument is null, and the size is kept as a string of the byte
					// count.
					files.add(new LocalFileInfo(null, f.getName(), String.valueOf(f.length())));
				}
			}
			return;
		}
		File[] dirs = dir.listFiles(new FolderFilter());
		if(dirs != null){
			for(File d : dirs){
				readFolder(d, depth + 1, files);
			}
		}
	}
	
	/**
	 * Takes fixed character positions from the name. For example, "12345678_901234_AB.avi" gives
	 * "/blackbox/34/56/78/90/". A name shorter than 11 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String parseFTPPath(String fileName){
		// yyyyMMdd_HHmmss_XX.avi
		return "/blackbox/" + fileName.substring(2, 4) + "/" + fileName.substring(4, 6) + "/"
				+ fileName.substring(6, 8) + "/" + fileName.substring(9, 11) + "/";
	}
	
	public static String getVideoContentUriFromFilePath(Context context, String path){
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// Looks up the MediaStore row whose DATA column equals the given path and asks only for
		// its _ID.
		Cursor cursor = context.getContentResolver().query(videos, new String[] { MediaStore.Video.Media._ID },
				MediaStore.Video.Media.DATA + "=?", new String[] { path }, null);
		if(cursor != null){
			try{
				if(cursor.moveToFirst()){
					return Uri.withAppendedPath(videos, String.valueOf(cursor.getLong(0))).toString();
				}
			}finally{
				// The cursor is closed in finally, so it is released even when the return above
				// fires.
				cursor.close();
			}
		}
		// not in the media store (yet): hand on the file itself
		return Uri.fromFile(new File(path)).toString();
	}
}
