/*
 * Accepts names ending in lowercase ".avi"; endsWith is case-sensitive, so ".AVI" is rejected.
 */
package com.tordetec.nguard.filectrl;

import java.io.File;
import java.io.FilenameFilter;

public class AVIFileFilter implements FilenameFilter{
	@Override
	public boolean accept(File dir, String filename) {
		return (filename.endsWith(".avi"));
	}
}
