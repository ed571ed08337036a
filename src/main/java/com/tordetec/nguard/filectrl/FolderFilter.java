/*
 * Accepts only entries that are directories, for use when listing folders.
 */
package com.tordetec.nguard.filectrl;

import java.io.File;
import java.io.FileFilter;

public class FolderFilter implements FileFilter{
	@Override
	public boolean accept(File pathname) {
		return (pathname.isDirectory());
	}
}
