package com.zennobex.android.jgxcore;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIStream {
	private int pos;
	private byte[] data;
	
	public JNIStream() {
		pos = 0;
		data = null;
	}

	public boolean open(JNIApp app, String pathlpsz) {
		Boolean result = false;
		
		if(pathlpsz.startsWith("res://")){
			AssetManager assetManager;
			assetManager = app.mAssetManager;
			
			pathlpsz = "res/" + pathlpsz.substring(6);
			
			InputStream stream = null;
			try {
				stream = assetManager.open(pathlpsz);
			} catch (IOException e) {
			}
			if(stream != null){
				try {
					int rc = 0;
					byte [] buffer = new byte[256];
					
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					// read returns -1 at end of stream, which ends the loop; a zero-length read
					// just loops again.
					do {
						rc = stream.read(buffer);	
						if(rc > 0){
							output.write(buffer, 0, rc);
						}
					}while(rc >= 0);
					
					data = output.toByteArray();
					
					output.close();
					stream.close();
					result = true;
				} catch (IOException e) {}				
			}
			
		}else{
			File file = new File(pathlpsz);
			data = null;
			if(file.exists() && file.canRead()){
				// The array is sized from File.length and filled by a single read call.
				data = new byte[(int)file.length()];
				
				try {
					FileInputStream stream = new FileInputStream(file);
					stream.read(data);
					stream.close();
				} catch (Exception e) {
					data = null;
					return false;
				}
			}
			result = data != null;
		}
		return result;
	}

	public void close() {
		data = null;
	}

	public byte[] read(int havetoRead) {
		byte [] dest = null;
		if(data == null)return null;
		
		int dataleft = data.length - pos;
		// Clamps to the bytes left, so asking for 100 with 30 remaining returns a 30-byte array
		// and leaves pos at the end of the data.
		if(havetoRead > dataleft)
			havetoRead = dataleft;
		
		dest = new byte[havetoRead];
		System.arraycopy(data, pos, dest, 0, havetoRead);
		pos += havetoRead;	
		return dest;
	}

	public int write(byte[] bytes) {
		// Writing is not supported.
		return 0;
	}

	/**
	 * Origins 0, 1 and 2 set pos absolutely, relative to pos, or relative to the data length; no
	 * bounds check is made, and any other origin leaves pos unchanged.
	 */
	public int seek(int offset, int origin) {
		switch(origin){
		case 0: // FROM_BEGIN
			pos = offset;
			break;
		case 1: // FROM_CURRENT
			pos += offset;
			break;
		case 2: // FROM_END
			pos = (data == null ? 0 : data.length) + offset;
		}
		return 0;
	}

	public int tell() {		
		return pos;
	}
}
