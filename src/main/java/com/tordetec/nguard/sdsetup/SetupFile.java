/*
 * Reads and rewrites a simple INI file at the given directory plus file name, one line at a time.
 * Section headers are lines that start with "[" and end with "]", and entries are key=value lines
 * under them. Each method reopens the file and scans it from the start. The only state kept
 * between calls is the last value getINI found. setINI rewrites the whole file through a temporary
 * wifisetup.ini in the same directory, then swaps it in.
 */
package com.tordetec.nguard.sdsetup;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SetupFile{
	/**
	 * Last value found by getINI on this instance. A later lookup that finds no key returns it
	 * unchanged, or null if no lookup has succeeded.
	 */
	private String inResult;
	private String mSDFilePath;
	private String mFileName;
	
	public SetupFile(String path,String name)
	{
		mSDFilePath = path;
		mFileName = name;
	}
	
	/**
	 * Returns true if any line equals "[sec]" exactly, with no surrounding spaces. It returns
	 * false when the file cannot be opened.
	 */
	public boolean findSection(String sec)
	{
		String sReadLine;
		String sSection;
		boolean findSection, isFindValue;
		
		File searchfile = new File(mSDFilePath + "/" + mFileName);
		FileInputStream fis;
		DataInputStream dis;

		findSection = false;
		isFindValue = false;

		try
		{
			fis = new FileInputStream(searchfile);
			dis = new DataInputStream(fis);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return isFindValue;
		}

		while(true)
		{
			try {
				sReadLine = dis.readLine();
				if(sReadLine == null) break;

				sSection = "[" + sec + "]";
				if(sReadLine.startsWith("[") && sReadLine.endsWith("]"))
				{
					if(sSection.equals(sReadLine))
					{
						findSection = true;
						Log.i("ji", "Section Name : " + sSection);
						Log.i("ji", "findSection : " + findSection);
					}
					continue;
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		Log.i("ji", "findSection : " + findSection);
		try {
			fis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return findSection;
	}
	
	/**
	 * Returns true once a line whose part before '=' trims to key appears after the "[sec]"
	 * header. Later headers never clear the section flag, so a key in any section below sec also
	 * matches.
	 */
	public boolean checkSection(String sec, String key)
	{
		String sReadLine;
		String sSection;
		boolean findSection, isFindValue;
		
		File searchfile = new File(mSDFilePath + "/" + mFileName);
		FileInputStream fis;
		DataInputStream dis;

		findSection = false;
		isFindValue = false;

		try
		{
			fis = new FileInputStream(searchfile);
			dis = new DataInputStream(fis);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return isFindValue;
		}

		while(true)
		{
			try {
				sReadLine = dis.readLine();
				if(sReadLine == null) break;

				sSection = "[" + sec + "]";
				if(sReadLine.startsWith("[") && sReadLine.endsWith("]"))
				{
					if(sSection.equals(sReadLine))
					{
						findSection = true;
						Log.i("ji", "Section Name : " + sSection);
						Log.i("ji", "findSection : " + findSection);
					}
					continue;
				}

				if(!findSection || sReadLine.indexOf('=') == -1)
					continue;

				String[] strArray = sReadLine.split("=");
				if(strArray.length > 0 && strArray[0].trim().equals(key))
				{
					isFindValue = true;
					Log.i("ji", "Key Name : " + key);
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		Log.i("ji", "isFindValue : " + isFindValue);
		try {
			fis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isFindValue;
	}
	
	/**
	 * Counts channel sections in sequence. It expects [CH1], then [CH2], and so on, and advances
	 * only when the expected name appears. For headers [CH1], [CH3], [CH2] the result is 2,
	 * because [CH3] is skipped while [CH2] is awaited.
	 */
	public int getMaxchannel(){
		String readline;
		String sectionName = null;
		int channelcount = 0,count = 1;
		ArrayList<String> sectionlist = new ArrayList<String>();
		File searchfile = new File(mSDFilePath + "/" + mFileName);
		FileInputStream fis;
		DataInputStream dis;
		
		try
		{
			fis = new FileInputStream(searchfile);
			dis = new DataInputStream(fis);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return channelcount;
		}
		
		while(true){
			try {
				readline = dis.readLine();
				if(readline == null) break;
				sectionName = "["+"CH"+count+"]";
				if((readline.startsWith("[")) && (readline.endsWith("]"))){
					if(sectionName.equals(readline)){
						sectionlist.add(sectionName);
						Log.i("setupfile", "Section Name : " +sectionName+"   Read Line : "+readline);
						count +=1;
						Log.i("setupfile", "count : " + count);
						Log.i("setupfile", "sectionlist : " + sectionlist);
						
					}
				}
							
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}			
		}
		channelcount = sectionlist.size();
		Log.i("setupfile", "channelcount : " + channelcount);
		try {
			fis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return channelcount;	
	}
	
	 /**
	  * Returns the value of key k in section sec. As in checkSection, the section flag stays set
	  * past later headers, so the first k found anywhere below "[sec]" wins.
	  */
	 public String getINI(String sec, String k)
	 {
		  File inputFile = new File(mSDFilePath + "/" + mFileName);
		  FileInputStream fis;
		  DataInputStream dis;
		  String section;
		  String line; // line 읽어오기
		  boolean bFindSection = false;

		  try {
			fis = new FileInputStream(inputFile);
			dis = new DataInputStream(fis);

			String gSection = "[" + sec + "]";
	
			while(true)
			{
				line = dis.readLine();
				if(line == null) break;
	
				if(line.startsWith("[") && line.endsWith("]")) // 섹션이름인 경우
				{
					section = line;
					if(section.equals(gSection))
						bFindSection = true;
				}
				else if(bFindSection && line.indexOf('=') != -1)
				{
					// The -1 limit keeps trailing empty parts, so "KEY=" yields an empty value
					// rather than no value.
					String[] strArray = line.split("=", -1);
					if(strArray.length > 0 && strArray[0].trim().equals(k))
					{
						inResult = "";
						// Rejoins every part after the first '=' so values may contain '=':
						// "KEY=a=b" gives "a=b". Spaces around the value are kept.
						for(int i=1; i<strArray.length; i++)
						{
							inResult += (i > 1 ? "=" : "") + strArray[i];
						}
						break;
					}
				}
			}
			fis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	   return inResult;
	 }
	 
	 public void setINI(String sec, String k, String v)
	 {	
	  File inputFile = new File(mSDFilePath + "/" + mFileName);
	  // Output goes to a sibling file, wifisetup.ini, which then replaces the original through
	  // delete and rename.
	  File outputFile = new File(mSDFilePath + "/" + "wifisetup.ini");
	  FileInputStream fis;
	  FileOutputStream fos;
	  DataInputStream dis;
	  String line; // line 읽어오기

	  String val = v;
	  boolean bFindSection = false;

	  try {
		fis = new FileInputStream(inputFile);
		dis = new DataInputStream(fis);
		fos = new FileOutputStream(outputFile);
		
		String sSection = "[" + sec + "]";
		String temp;
		int index;
		
		while(true)
		{
			line = dis.readLine();
			if(line == null) break;
	
			if(line.startsWith("[") && line.endsWith("]")) // 섹션이름인 경우
			{
				String section = line;
				// Unlike the readers, this resets the flag at each header, so only keys inside sec
				// are replaced.
				bFindSection = false;
				if(section.equals(sSection))
					bFindSection = true;
				
				temp = line + '\n';
				fos.write(temp.getBytes());
			}
			else
			{
				if(bFindSection)
				{
					index = line.indexOf('=');
					if(index != -1)
					{
						String[] strArray = line.split("=", -1);
						if(strArray.length > 0 && strArray[0].trim().equals(k))
						{
							// Only the part after the first '=' is replaced. The key part keeps
							// its original spacing, and any further '=' parts are dropped. A key
							// that is not present is not added.
							strArray[1] = val;
							line = strArray[0]+"="+strArray[1];
						}
					}
				}
				// Every line is rewritten with a '\n' ending in the platform default charset,
				// whatever the original file used.
				temp = line + '\n';
				fos.write(temp.getBytes());
			}
		}
		fis.close();
		dis.close();
		fos.close();
		// The original is deleted before the temporary file is renamed to its name.
		inputFile.delete();
		outputFile.renameTo(new File(mSDFilePath + "/" + mFileName));
	} catch (IOException e) {
		e.printStackTrace();
	}
		
  }
	
}
