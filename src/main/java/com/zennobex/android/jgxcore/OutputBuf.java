package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes little-endian data, the mirror of InputBuf.
 */
public class OutputBuf
{
	ByteArrayOutputStream iByteBuf = new ByteArrayOutputStream();

	public void WriteInt(int x) throws IOException {
		iByteBuf.write(x);
		iByteBuf.write(x >> 8);
		iByteBuf.write(x >> 16);
		iByteBuf.write(x >> 24);
	}
	/**
	 * The length in bytes, then the UTF-8 bytes; null writes -1, as InputBuf.ReadUTF8 reads it.
	 */
	public void WriteUTF8(String s) throws IOException {
		if (s == null) {
			WriteInt(-1);
			return;
		}
		byte data[] = s.getBytes("UTF-8");
		WriteInt(data.length);
		iByteBuf.write(data);
	}
	public byte[] ToByteArray() {
		return iByteBuf.toByteArray();
	}
	public void close() {
		try {
			iByteBuf.close();
		} catch ( IOException e ) {
		}
	}
}
