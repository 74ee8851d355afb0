/*
 * Keeps a table of cookies keyed by name and mirrors it to a binary file. The constructor loads
 * the file and drops entries that have already expired, and setCookie rewrites the whole file
 * after each change, while clearCookies only empties the table. Each cookie is stored as
 * length-prefixed UTF-8 strings followed by an expiry in milliseconds and a local flag; an expiry
 * of 0 means it never expires. getCookieURI joins the unexpired, non-local cookies into key=value
 * pairs, with each value percent-encoded as UTF-8.
 */
package com.zennobex.android.jgxcore;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class JNIDomain
{
	private File mFile = null;
    /**
     * Hashtable synchronizes each call, and its enumeration order is unspecified, so the order of
     * saved records and joined pairs can vary.
     */
    private Hashtable<String, Cookie> htCookies = new Hashtable<String, Cookie>();

    /**
     * A file record is the key and then the value, both length-prefixed, then the expiry as a long
     * and the local flag. A record with an empty key is only a zero length.
     */
    public class Cookie
    {
        public String sKey;
        public String sVal;
        public long iExpire = 0;
        public boolean iLocal = false;
        public void read(DataInputStream dis)
        {
            try
            {
                sKey = readUTF(dis);
                // An empty key marks a record written for a null key or value. It loads with a
                // null value, expiry 0 and local true, and the constructor stores it under the key
                // "".
                if (sKey.length() <= 0)
                {
                    sVal = null;
                    iExpire = 0;
                    iLocal = true;
                }
                else
                {
                    sVal = readUTF(dis);
                    iExpire = dis.readLong();
                    iLocal = dis.readBoolean();
                }
            }
            catch (IOException err)
            {
                err.printStackTrace();
                // An expiry of -1 is in the past, so the constructor drops a cookie that failed to
                // read.
                iExpire = -1;
            }
        }
        public void write(DataOutputStream dos)
        {
            try
            {
                // Only a zero length is written here, which matches the empty-key branch of read.
                if (null == sVal || null == sKey)
                {
                    writeUTF(dos, "");
                }
                else
                {
                    writeUTF(dos, sKey);
                    writeUTF(dos, sVal);
                    dos.writeLong(iExpire);
                    dos.writeBoolean(iLocal);
                }
            }
            catch (IOException err)
            {
                err.printStackTrace();
                iExpire = 0;
            }
        }
        private String readUTF(DataInputStream dis)
        {
            String sUTF = "";
            try
            {
                // The length is a four-byte big-endian int followed by that many UTF-8 bytes. A
                // length of 0 or less, or any error, gives the empty string.
                int iLength = dis.readInt();
                if (iLength > 0)
                {
                    byte[] pData = new byte[iLength];
                    dis.read(pData);
                    sUTF = new String(pData, "UTF-8");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return sUTF;
        }
        private void writeUTF(DataOutputStream dos, String sUTF)
        {
            try
            {
                // Null and empty both write length 0, so both read back as the empty string.
                if (TextUtils.isEmpty(sUTF))
                {
                    dos.writeInt(0);
                }
                else
                {
                    byte[] pData = sUTF.getBytes("UTF-8");
                    if (null != pData)
                    {
                        dos.writeInt(pData.length);
                        dos.write(pData);
                    }
                    else
                    {
                        dos.writeInt(0);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    public JNIDomain(File file)
    {
        mFile = file;
        FileInputStream fis = null;
        DataInputStream dis = null;
        try
        {
            // A missing or unreadable file leaves the table empty.
            if (mFile.canRead())
            {
                fis = new FileInputStream(mFile);
                dis = new DataInputStream(fis);
            }
            if (null != dis)
            {
                int iCount = 0;
                long iNow = System.currentTimeMillis();
                // The file starts with a record count. If reading fails partway, the catch keeps
                // the cookies already loaded.
                iCount = dis.readInt();
                for (int i = 0; i < iCount; i++)
                {
                    Cookie cookie = new Cookie();
                    cookie.read(dis);
                    // For example, a record with expiry 0 is kept, and one whose expiry is at or
                    // before now is dropped.
                    if (cookie.iExpire > iNow || 0 == cookie.iExpire)
                    {
                        htCookies.put(cookie.sKey, cookie);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (null != dis)
            {
                try
                {
                    dis.close();
                }
                catch (Exception fe)
                {
                    fe.printStackTrace();
                }
            }
            if (null != fis)
            {
                try
                {
                    fis.close();
                }
                catch (Exception fe)
                {
                    fe.printStackTrace();
                }
            }
        }
    }

    public void saveCookie()
    {
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        try
        {
            // Opening the stream truncates the file. The count is then written, followed by one
            // record per entry, and any error is swallowed.
            fos = new FileOutputStream(mFile);
            dos = new DataOutputStream(fos);
            dos.writeInt(htCookies.size());
            Enumeration<String> evCookies = htCookies.keys();
            while (evCookies.hasMoreElements())
            {
                String sKey = evCookies.nextElement();
                Cookie jCookie = htCookies.get(sKey);
                jCookie.write(dos);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (null != fos)
            {
                try
                {
                    fos.close();
                }
                catch (Exception fe)
                {
                    fe.printStackTrace();
                }
            }
            if (null != dos)
            {
                try
                {
                    dos.close();
                }
                catch (Exception fe)
                {
                    fe.printStackTrace();
                }
            }
        }
    }

    public String getCookie(String sKey)
    {
        String sVal = null;
        Cookie cookie = htCookies.get(sKey);
        if (null != cookie)
        {
            // Expired entries are not removed here; they read as null and stay in the table until
            // a reload drops them.
            if (cookie.iExpire > System.currentTimeMillis() || 0 == cookie.iExpire)
            {
                sVal = cookie.sVal;
            }
        }
        return sVal;
    }

    /**
     * Updates an existing entry or adds a new one, then saves the whole table. A null value stays
     * in memory but is saved as an empty record.
     */
    public void setCookie(String sKey, String sVal, long iExpire, boolean iLocal)
    {
        Cookie cookie = htCookies.get(sKey);
        if (null != cookie)
        {
            cookie.sVal = sVal;
            cookie.iExpire = iExpire;
            cookie.iLocal = iLocal;
            saveCookie();
        }
        else
        {
            cookie = new Cookie();
            cookie.sKey = sKey;
            cookie.sVal = sVal;
            cookie.iExpire = iExpire;
            cookie.iLocal = iLocal;
            htCookies.put(sKey, cookie);
            saveCookie();
        }
    }

    public void clearCookies()
    {
        // Only memory is cleared. The file keeps the old cookies until the next saveCookie, and a
        // reload in the meantime would bring them back.
        htCookies.clear();
    }

    /**
     * Each included pair is followed by linestr, and the last character is then cut off. For
     * example, with linestr ";" and cookies a=1 and b=x y, the result is a=1;b=x%20y, in table
     * order.
     */
    public String getCookieURI(String linestr)
    {
        long iNow = System.currentTimeMillis();
        Enumeration<Cookie> enumuration = htCookies.elements();
        StringBuffer sb = new StringBuffer();
        Cookie cookie = null;
        while (enumuration.hasMoreElements())
        {
            cookie = enumuration.nextElement();
            if (null == cookie.sVal || cookie.sVal.length() <= 0)
            {
                continue;
            }
            if (cookie.iExpire > iNow || 0 == cookie.iExpire)
            {
                if (cookie.iLocal)
                {
                    continue;
                }
                sb.append(cookie.sKey);
                sb.append("=");
                sb.append(encode(cookie.sVal, false));
                sb.append(linestr);
            }
        }
        // Only one character is removed, which is the whole separator when linestr has length one.
        if (sb.length() > 1)
        {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * These characters are left unescaped when encode is asked to keep the scheme-specific part.
     */
    private final String URI_DECODE_RESERVED = ";/?:@&=+$,#";

    /**
     * Returns s itself when no character needs escaping. Otherwise each escaped character becomes
     * its UTF-8 bytes as lowercase %xx, so é (U+00E9) becomes %c3%a9.
     */
    private String encode(String s, boolean escapesSchemeSpecificPart)
    {

        int length = s.length();

        StringBuffer sb = null;
        byte[] bytes = null;

        for (int i = 0; i != length; ++i)
        {
            int ch = s.charAt(i);
            if (encodeUnescaped((char) ch, escapesSchemeSpecificPart))
            {
                if (sb != null)
                {
                    sb.append((char) ch);
                }
            }
            else
            {
                if (sb == null)
                {
                    // The buffer is created at the first escaped character. Copying s and cutting
                    // it to length i keeps the unescaped prefix already passed.
                    sb = new StringBuffer(length + 3);
                    sb.append(s);
                    sb.setLength(i);
                    bytes = new byte[6]; // Maximum UTF-8 char length in bytes
                }
                // A high surrogate is merged with the next char into one code point. For example,
                // D83D DE00 gives 0x1F600, which encodes to four bytes.
                if (0xD800 <= ch && ch <= 0xDBFF)
                {
                    // combine the high surrogate with the following char into one code point
                    ++i;
                    ch = 0x10000 + ((ch - 0xD800) << 10) + (s.charAt(i) - 0xDC00);
                }
                int nBytes = oneUcs4ToUtf8Char(bytes, ch);
                for (int k = 0; k < nBytes; ++k)
                {
                    // Masking with 0xFF turns the signed byte into 0–255 before it is split into
                    // two hex digits.
                    int b = 0xFF & bytes[k];
                    sb.append('%');
                    sb.append(toHexChar(b >>> 4));
                    sb.append(toHexChar(b & 0xF));
                }
            }
        }
        return (sb == null) ? s : sb.toString();
    }

    /**
     * Letters, digits and -_.!~*'() are always kept, the reserved set is kept only when the flag
     * is true, and every other character is escaped.
     */
    private boolean encodeUnescaped(char c, boolean escapesSchemeSpecificPart)
    {
        if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9'))
        {
            return true;
        }
        if ("-_.!~*'()".indexOf(c) >= 0)
        {
            return true;
        }
        if (escapesSchemeSpecificPart)
        {
            if (URI_DECODE_RESERVED.indexOf(c) < 0)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    private int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char)
    {
        int utf8Length = 1;

        // Code points below 0x80 are one byte, unchanged.
        if ((ucs4Char & 0xFFFFFF80) == 0)
        {
            utf8Buffer[0] = (byte) ucs4Char;
        }
        else
        {
            int i;
            // Each further five significant bits above bit 10 add one byte. U+00E9 >>> 11 is 0,
            // giving 2 bytes; U+20AC >>> 11 is 4, giving 3 bytes.
            int a = ucs4Char >>> 11;
            utf8Length = 2;
            while (a != 0)
            {
                a >>>= 5;
                utf8Length++;
            }
            i = utf8Length;
            // The continuation bytes are filled from the end, six bits each, each with the prefix
            // bits 10.
            while (--i > 0)
            {
                utf8Buffer[i] = (byte) ((ucs4Char & 0x3F) | 0x80);
                ucs4Char >>>= 6;
            }
            // The lead byte gets utf8Length leading ones and then a zero, plus the remaining bits.
            // For U+00E9 this is 0x100 - 0x40 + 3 = 0xC3.
            utf8Buffer[0] = (byte) (0x100 - (1 << (8 - utf8Length)) + ucs4Char);
        }
        return utf8Length;
    }

    /**
     * Gives the lowercase hex digit for a value from 0 to 15.
     */
    private char toHexChar(int i)
    {
        if (i < 10)
        {
            return (char) ('0' + i);
        }
        return (char) ('a' - 10 + i);
    }
}
