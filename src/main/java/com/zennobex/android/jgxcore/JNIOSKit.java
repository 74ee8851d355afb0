/*
 * Static file helpers that report success as 0 and failure as -1, built on java.io streams and
 * File operations. Copy and move stream bytes through a 5 KB buffer, and the move variant deletes
 * the source only after every byte has been written.
 */
package com.zennobex.android.jgxcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class JNIOSKit {
	static public File[] findFile(String pathlpsz){
		return null;
	}
	
	/**
	 * Opening the target with FileOutputStream truncates an existing file; an IOException from
	 * opening, reading or writing yields -1.
	 */
	static public int copyFile(String pathSource, String pathtarget){
		try (FileInputStream in = new FileInputStream(new File(pathSource));
				FileOutputStream out = new FileOutputStream(pathtarget)) {

			int size = 5 * 1024;
			byte[] buf = new byte[size];
			int bytes_read;

			while ((bytes_read = in.read(buf)) != -1)
				out.write(buf, 0, bytes_read);
				
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}
	static public int moveFile(String pathOldlpsz, String pathNewlpsz){
		
		File file = new File(pathOldlpsz);
		try (FileInputStream in = new FileInputStream(file);
				FileOutputStream out = new FileOutputStream(pathNewlpsz)) {

			int size = 5 * 1024;
			byte[] buf = new byte[size];
			int bytes_read;

			while ((bytes_read = in.read(buf)) != -1)
				out.write(buf, 0, bytes_read);

			// The input is closed before the source is deleted so the file is no longer held open;
			// the result of delete does not change the returned 0.
			in.close();
			file.delete();
			
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	static public int deleteFile(String pathlpsz){
				
		File file = new File(pathlpsz);
		file.delete();
		
		return 0;
	}
	
	static public int mkDir(String pathlpsz){
		
		File file = new File(pathlpsz);
		file.mkdirs();
		
		return 0;
	}
	
	static public int rmDir(String pathlpsz){
		File file = new File(pathlpsz);
		// File.delete removes a directory only when it is empty; 0 is returned for any existing
		// directory whatever delete reports.
		if(file.exists() && file.isDirectory()){
			file.delete();
			return 0;
		}
		return -1;
	}
	
	
}
