/*
 * Reads little-endian values from a byte array. SetBuf wraps the array in a DataInputStream, whose
 * reads are big-endian, and the multi-byte readers swap the bytes back. SetBuf must be called
 * before any read, Reset or close. Strings come as a length-prefixed UTF-16 array padded to a
 * 4-byte boundary, or as a length-prefixed UTF-8 byte run.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class InputBuf
{
	ByteArrayInputStream iByteBuf = null;
	DataInputStream		 iInBuf = null;
	
	public InputBuf() {
		iByteBuf = null; iInBuf = null;
	}
	public void SetBuf(byte[] data)	{
		iByteBuf = new ByteArrayInputStream( data );		
	    iInBuf = new DataInputStream( iByteBuf );
	}
	/**
	 * ByteArrayInputStream's mark starts at 0, so with no mark set this rewinds to the start of
	 * the array.
	 */
	public void Reset() throws IOException { iInBuf.reset(); }
	
	public int ReadByte() throws IOException {
		// Returns 0 to 255, or -1 at the end of the data.
		return iInBuf.read();
	}
	public void ReadData(byte[] data) throws IOException {
		// Reads up to data.length bytes.
		iInBuf.read(data);
	}
	public int ReadInt() throws IOException {
		int x = iInBuf.readInt();		
		// Byte swap: bytes 01 00 00 00 read big-endian as 0x01000000 and come out as 1.
		return ((x << 24)|((x << 8) & 0x00ff0000)|((x >> 8) & 0x0000ff00)|((x >> 24) & 0x000000ff));
	}
	public long ReadUInt32() throws IOException {
		long x = iInBuf.readInt();		
		// Kept in a long so the result is unsigned, for example bytes FF FF FF FF give 4294967295
		// instead of -1.
		return (((x << 24) & 0xff000000L)|((x << 8) & 0x00ff0000)|((x >> 8) & 0x0000ff00)|((x >> 24) & 0x000000ff));
	}
	public long ReadLong() throws IOException {
		// Not swapped, so this value is read big-endian.
		return iInBuf.readLong();
	}
	public int ReadChar() throws IOException {
		char x = iInBuf.readChar();
		// Returns the swapped value as 0 to 65535.
		return ((x<<8) & 0x0000ff00)|((x>>8) & 0x00ff);
	}
	public short ReadShort() throws IOException {
		short x = iInBuf.readShort();
		return (short)(((x << 8) & 0x0000ff00)|((x >> 8) & 0x00ff));
	}
	public String ReadStr() throws IOException {
		// Length counts 2-byte chars; an odd count reads one extra char so the string ends on a
		// 4-byte boundary, for example 3 chars take 4 + 6 + 2 = 12 bytes. A negative length throws
		// NegativeArraySizeException.
		int l = ReadInt();
		char v[] = new char[l];
		for (int i=0; i<l; ++i)
			v[i] = (char)ReadChar();
		if ((l&1)!=0) ReadChar();
		return new String( v );
	}
	public String ReadUTF8() throws IOException {
		// A positive length reads that many bytes, 0 gives an empty string and a negative length
		// gives null.
		int l = ReadInt();
		if (l>0) {
			byte data[] = new byte[l];
			iInBuf.read(data);
			return new String( data, "UTF-8" );
		}
		else if (l==0) {
			return "";
		}
		return null;
	}
	public void close() {
		try {
			// IOException from either close is ignored.
			iInBuf.close();
			iByteBuf.close();
		} catch ( IOException e ) {
		}
	}

}
