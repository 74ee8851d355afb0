package com.zennobex.android.jgxcore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JNIFileLoader 
{
	// for debug
	public static Boolean mDebug = false;
	private final String TAG = "FileLoader";
	
	/**
	 * Priority levels from highest (1000) to lowest (0); loadFile receives the priority as a plain
	 * int and passes it on to the HTTP request.
	 */
	public final int PRIORITY_MAX = 1000;
	public final int PRIORITY_PAGE = 800;
	public final int PRIORITY_DWR = 500;
	public final int PRIORITY_RES = 200;
	public final int PRIORITY_MIN = 0;
	
	
	// dkt mark display path
	public String mDKTPath = null;
	
	//for Date
	public String mAppCache = null;
	public TimeZone mTimeZone = null;
	/**
	 * getDateString sets this calendar's time on every call, so the calendar keeps no meaningful
	 * state between calls.
	 */
	public Calendar mCalendar = null;

	
	/**
	 * Pending asynchronous requests, taken from the front (FIFO) by update(); cancel() removes a
	 * stub that has not yet been taken.
	 */
	private Vector<FileStub> mAsyncList = new Vector<FileStub>();
	/**
	 * Pending synchronous requests, also drained from the front by update(), before the
	 * asynchronous list.
	 */
	private Vector<FileStub> mSyncList = new Vector<FileStub>();
	/**
	 * HTTP stubs in flight. Each is added when a request starts and removed in its done, error or
	 * cancel callback; reset() cancels every one still listed.
	 */
	private  Vector<JNIHttpStub> vHttpList = new Vector<JNIHttpStub>();
	/**
	 * Batches built during one update() pass; sendBatches sends them and empties the list at the
	 * end of that pass.
	 */
	public Vector<BatchStub> vBatchList = new Vector<BatchStub>();
	
	public JNIApp mMainApp = null;
	
	/**
	 * Cache root: the external files directory when it is mounted and writable, otherwise the
	 * internal files directory. It holds slot directories 00..31, cookie, temp, codeseg and
	 * downloaded package files.
	 */
	public File mCacheDir = null;
	public File mCookieDir = null;
	public File mTempDir = null;
	public File mCodeSegDir = null;
	
	//NO_CACHE flag
	public final int NO_CACHECHECK	= 0x01;
	public final int NO_CACHESAVE	= 0x02;
	public final int NO_UPDATECHECK = 0x04;
	/**
	 * NO_CACHE is NO_CACHECHECK (0x01) | NO_CACHESAVE (0x02). FileStub.OnHttpDone ORs it in when
	 * the server forbids caching, so onFileLoad then does not save the response.
	 */
	public final int NO_CACHE       = 0x03;
	
	// HTTP Batch
	private Vector<String> vBatchURLMasks = new Vector<String>();
	/**
	 * Parallel to vBatchURLMasks: the batch URL at index i serves the mask at index i, and
	 * setHttpBatch adds or removes both together.
	 */
	private Vector<String> vBatchURLs = new Vector<String>();
	
	private final starFileFilter myFilter = new starFileFilter();
	
	
	// constructor
	public JNIFileLoader(JNIApp mainApp)
	{
		// Must be set before the rest of the constructor, which reaches the activity through
		// mMainApp.
		mMainApp = mainApp;
		
		try
		{
			// External storage is chosen only when it is mounted and the write permission is
			// granted. Any exception in this block falls back to the internal files directory.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				int nExternalStoragePermission = mMainApp.mMainActivity.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if(nExternalStoragePermission == PackageManager.PERMISSION_GRANTED)
				{
					// getExternalFilesDir may return null. The exists() call below then throws,
					// and the catch selects the internal directory instead.
					mCacheDir = mMainApp.mMainActivity.getExternalFilesDir(null);
					if(!mCacheDir.exists())
					{
						mCacheDir.mkdirs();
					}
			
					// Writes and deletes a two-byte probe file. Storage that reports mounted but
					// cannot be written throws here and drops to the internal files directory.
					File file = new File(mCacheDir, "test.dat");
					if (file.exists())
					{
						file.delete();
					}
					byte[] b = new byte[2];
					FileOutputStream fileOutput = new FileOutputStream(file);
					fileOutput.write(b);
					fileOutput.flush();
					fileOutput.close();
					if (file.exists())
					{
						file.delete();
					}
				}else{
					mCacheDir = mMainApp.mMainActivity.getFilesDir();	
				}
			}else{
				mCacheDir = mMainApp.mMainActivity.getFilesDir();	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			mCacheDir = mMainApp.mMainActivity.getFilesDir();
		}
		
		// Runs whichever branch picked the directory, so the subdirectories below can always be
		// created under an existing root.
		if(!mCacheDir.exists())
		{
			mCacheDir.mkdirs();
		}
		
		mCookieDir = new File(mCacheDir, "cookie");
		if (!mCookieDir.exists())
		{
			mCookieDir.mkdirs();
		}
		mTempDir = new File(mCacheDir, "temp");
		if (!mTempDir.exists())
		{
			mTempDir.mkdirs();
		}
		mCodeSegDir = new File(mCacheDir, "codeseg");
		if (!mCodeSegDir.exists())
		{
			mCodeSegDir.mkdirs();
		}
		
		mTimeZone = TimeZone.getDefault();
		mCalendar = Calendar.getInstance();
		
		// Creates the 32 slot directories named with two digits, for example i = 5 gives "05".
		// Every cache path has the form slot/name.
		for (int i=0; i<32; ++i)
		{
			File d = new File(mCacheDir, String.format("%02d", i));
			if (!d.exists())
			{
				d.mkdirs();
			}
		}
	}
	
	// reset
	public void reset()
	{
		// Queued requests are dropped without any native callback. Only requests already handed to
		// HTTP are actively cancelled.
		mAsyncList.removeAllElements();
		mSyncList.removeAllElements();
		for (int i=0; i<vHttpList.size(); ++i)
		{
			JNIHttpStub h = vHttpList.elementAt(i);
			h.cancel();
		}
		vHttpList.removeAllElements();
		vBatchList.removeAllElements();
	}
	
	// date function
	public String getDateString(Date date)
	{
		// Builds a string of the form "Www Mmm DD HH:MM:SS YYYY" in the default time zone. For
		// example, day 5 at 9:07:03 gives "05 09:07:03". BatchStub.OnHttpOpen sends this for each
		// stub's cacheTime, and a cacheTime of 0 gives the epoch.
		mCalendar.setTime(date);
		String dstr = "";
		
		switch (mCalendar.get(Calendar.DAY_OF_WEEK))
		{
		case Calendar.SUNDAY: dstr += "Sun"; break;
		case Calendar.MONDAY: dstr += "Mon"; break;
		case Calendar.TUESDAY: dstr += "Tue"; break;
		case Calendar.WEDNESDAY: dstr += "Wed"; break;
		case Calendar.THURSDAY: dstr += "Thu"; break;
		case Calendar.FRIDAY: dstr += "Fri"; break;
		case Calendar.SATURDAY: dstr += "Sat"; break;
		}
		dstr += " ";
		switch (mCalendar.get(Calendar.MONTH))
		{
		case Calendar.JANUARY: dstr += "Jan"; break;
		case Calendar.FEBRUARY: dstr += "Feb"; break;
		case Calendar.MARCH: dstr += "Mar"; break;
		case Calendar.APRIL: dstr += "Apr"; break;
		case Calendar.MAY: dstr += "May"; break;
		case Calendar.JUNE: dstr += "Jun"; break;
		case Calendar.JULY: dstr += "Jul"; break;
		case Calendar.AUGUST: dstr += "Aug"; break;
		case Calendar.SEPTEMBER: dstr += "Sep"; break;
		case Calendar.OCTOBER: dstr += "Oct"; break;
		case Calendar.NOVEMBER: dstr += "Nov"; break;
		case Calendar.DECEMBER: dstr += "Dec"; break;
		}  
		
		dstr += " ";
		
		int nb = mCalendar.get(Calendar.DAY_OF_MONTH);
		if(nb < 10){
			dstr += "0";
		}
		
		dstr += nb;
		dstr += " ";
		nb = mCalendar.get(Calendar.HOUR_OF_DAY);
		if(nb < 10){
			dstr += "0";
		}
		
		dstr += nb;
		dstr += ":";
		nb = mCalendar.get(Calendar.MINUTE);
		if(nb < 10){
			dstr += "0";
		}
		
		dstr += nb;
		dstr += ":";
		nb = mCalendar.get(Calendar.SECOND);
		if(nb < 10){
			dstr += "0";
		}
		
		dstr += nb;
		dstr += " ";
		
		dstr += mCalendar.get(Calendar.YEAR);
		
        return dstr;
	}
	
	// get file from cache
	public CacheStub getCacheFile(String sURL)
	{
		// With no cache root every lookup is a miss.
		if (null == mCacheDir)
		{
			return null;
		}
		
		DataInputStream stream = null;
		try
		{
			String sName = TextKit.getURLCacheName(sURL, mAppCache);
			// The slot number from TextKit.getCacheSlotNum picks the two-digit directory. The same
			// derivation is used when saving, so a saved entry is found again only if mAppCache
			// has not changed in between.
			String sPath = String.format("%02d/%s", TextKit.getCacheSlotNum(sURL), sName);
			File cf = new File(mCacheDir, sPath);
			if (!cf.canRead())
			{
				return null;
			}
			
			CacheStub cs = null;
			// Record layout: URL (UTF), content type (UTF), last-used time (long), fetch time in
			// ms (long), max age in seconds (int), then the body. saveCacheFile and
			// saveDataAsCache write the fields in this same order.
			stream = new DataInputStream(new FileInputStream(cf));
			cs = new CacheStub();
			cs.sURL = stream.readUTF();
			cs.sContentType = stream.readUTF();
			cs.iLastUsed = stream.readLong();
			cs.iTime = stream.readLong();
			cs.iMaxAge = stream.readInt();
			cs.fileData = new byte[stream.available()];
			stream.read(cs.fileData);
			stream.close();
			
			return cs;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(stream != null) {
				try { stream.close();}
				catch (Exception  e2) {}
			}
		}
		
		return null;
	}
	
	// save file to cache
	public void saveCacheFile(CacheStub cs)
	{
		DataOutputStream stream = null;
		File cf = null;
		try
		{
			// Path derived exactly as in getCacheFile so a later read finds this record.
			String sName = TextKit.getURLCacheName(cs.sURL, mAppCache);
			String sPath = String.format("%02d/%s", TextKit.getCacheSlotNum(cs.sURL), sName);
			cf = new File(mCacheDir, sPath);
			
			// Save data to cache
			stream = new DataOutputStream(new FileOutputStream(cf));
			stream.writeUTF(cs.sURL);
			stream.writeUTF(cs.sContentType);
			stream.writeLong(cs.iLastUsed);
			stream.writeLong(cs.iTime);
			stream.writeInt(cs.iMaxAge);
			stream.write(cs.fileData);
			
			stream.close();
		}
		catch (Exception e)
		{
			// A partly written record is deleted after its stream is closed, so later reads do not
			// see a truncated entry. This happens only when the file had been opened.
			if(stream != null) {
				try { stream.close();}
				catch (Exception  e2) {}
				cf.delete();
			}
		}
	}
	
	// clear cache
	public void clearCache()
	{
		// Empty prefix and suffix match every name, so each slot directory is emptied. The root
		// loop then deletes plain files, such as downloaded packages, but keeps every
		// subdirectory.
		for (int i=0; i<32; ++i)
		{
			clearCache(String.format("%02d", i), "", "");
		}
		File[] fa = mCacheDir.listFiles();
		if (null != fa)
		{
			for (int i=0; i<fa.length; ++i)
			{
				try
				{
					if (fa[i].isFile())
					{
						fa[i].delete();
					}
				}
				catch (Exception e) { }
			}
		}
	}
	
	// set mAppCache
	public void setmAppCache(String sAppCache)
	{
		// mAppCache feeds every cache-name computation that follows, such as reads, writes and
		// loadFile's SHA code, so entries saved under one value are not found under another.
		mAppCache = sAppCache;
	}
	
	// close mAppCache
	public void closemAppCache()
	{
		mAppCache = null;
	}
	
	// clear cache file in slot directory (ex: clearCache("00", "res_", ".jpg"))
	private void clearCache(String SlotDirectory, String sStartPart, String sEndPart)
	{
		// listFiles returns null for a missing directory, and then nothing is deleted.
		File[] fa = new File(mCacheDir, SlotDirectory).listFiles();
		if (null != fa)
		{
			for (int i=0; i<fa.length; ++i)
			{
				try
				{
					String sFileName = fa[i].getName();
					// An empty part imposes no condition. Example: with "res_" and ".jpg",
					// "res_a.jpg" is deleted while "img_a.jpg" and "res_a.png" are kept.
					if (sStartPart.length() > 0 && !sFileName.startsWith(sStartPart))
					{
						continue;
					}
					if (sEndPart.length() > 0 && !sFileName.endsWith(sEndPart))
					{
						continue;
					}
					fa[i].delete();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}				
			}
		}				
	}
	
	// clear system cache file
	public void clearSystemCache(String sURL)
	{
		if (null != mDKTPath && sURL.startsWith("dkt_") && sURL.length() > mDKTPath.length()+4) 
		{			
			sURL = "dkt://" + sURL.substring(mDKTPath.length()+4);
		}		
		
		// Passes null instead of mAppCache, unlike clearmAppCache.
		String sName = TextKit.getURLCacheName(sURL, null);
		
		// A '*' in the computed name acts as a wildcard. The text before it must start the file
		// name and the text after it must end it, and every one of the 32 slots is searched.
		int nOffW = sName.indexOf('*');
		if (-1 == nOffW)
		{
			// Here the slot is hashCode & 0x1F, which lies in 0..31. For example, a hash of 70
			// gives 70 & 31 = 6, so the path is "06/name".
			String sPath = String.format("%02d/%s", (sURL.hashCode()&0x01F), sName);
			File cf = new File(mCacheDir, sPath);
			
			// if file exist, it would be delete
			if (cf.exists())
			{
				cf.delete();
			}			
		}									
		else
		{
			String sStartPart = sName.substring(0, nOffW);
			String sEndPart = sName.substring(nOffW+1);
			for (int i=0; i<32; ++i)
			{
				clearCache(String.format("%02d", i), sStartPart, sEndPart);
			}
		}
		
		// Every call also empties the whole codeseg directory, whatever URL was given.
		clearCodeSegCache();
	}
	
	// clear system cache file in mAppCache
	public void clearmAppCache(String sURL)
	{
		if (null != mDKTPath && sURL.startsWith("dkt_") && sURL.length() > mDKTPath.length()+4) 
		{			
			sURL = "dkt://" + sURL.substring(mDKTPath.length()+4);
		}
		// Same as clearSystemCache, except that the name is computed with the current mAppCache.
		String sName = TextKit.getURLCacheName(sURL, mAppCache);
		
		int nOffW = sName.indexOf('*');
		if (-1 == nOffW)
		{
			String sPath = String.format("%02d/%s", (sURL.hashCode()&0x01F), sName);
			File cf = new File(mCacheDir, sPath);
			
			// if file exist, it would be delete
			if (cf.exists())
			{
				cf.delete();
			}			
		}									
		else
		{
			String sStartPart = sName.substring(0, nOffW);
			String sEndPart = sName.substring(nOffW+1);
			for (int i=0; i<32; ++i)
			{
				clearCache(String.format("%02d", i), sStartPart, sEndPart);
			}
		}
		
		clearCodeSegCache();
	}
	
	/**
	 * Only builds and queues the stub; no I/O happens until update(). The returned object is the
	 * handle that cancel() expects.
	 */
	public Object loadFile(String sURL, int iFlag, int iVersion, int iAsync, int iPriority, long iCObject)
	{
		FileStub stub = new FileStub();
		stub.sURL = sURL;
		stub.iFlag = iFlag;
		// The SHA code is taken from the cache name and so depends on mAppCache at queue time.
		stub.iSHACode = SHACode.getCode(TextKit.getURLCacheName(sURL, mAppCache));
		stub.iVersion = iVersion;
		stub.iCObject = iCObject;

		// No HTTP stub exists yet, so this only stores the priority. setPriority forwards it once
		// a request has started.
		stub.setPriority(iPriority);
		
		// Any non-zero iAsync selects the asynchronous queue.
		if (0 != iAsync)
		{
			mAsyncList.addElement(stub);
		}
		else
		{
			mSyncList.addElement(stub);
		}
		
		return stub;
	}
	
	/**
	 * Same as loadFile, plus a body that FileStub.OnHttpOpen sends as a POST when it is non-empty.
	 */
	public Object loadFileWithPost(String sURL, int iFlag, int iVersion, int iAsync, int iPriority, long iCObject, byte[] aPostData)
	{
		FileStub stub = new FileStub();
		stub.sURL = sURL;
		stub.iFlag = iFlag;
		stub.iSHACode = SHACode.getCode(TextKit.getURLCacheName(sURL, mAppCache));
		stub.iVersion = iVersion;
		stub.iCObject = iCObject;
		stub.aPostData = aPostData;
		
		stub.setPriority(iPriority);
		
		if (0 != iAsync)
		{
			mAsyncList.addElement(stub);
		}
		else
		{
			mSyncList.addElement(stub);
		}
		
		return stub;
	}
	
	public void cancel(Object loadStub)
	{
		// A non-FileStub argument throws ClassCastException. A null argument passes both removals
		// and the guard below.
		FileStub stub = (FileStub) loadStub;
		mSyncList.removeElement(stub);
		mAsyncList.removeElement(stub);
		
		if (stub != null && stub.oHttpStub != null)
		{
			// Cancels a request already handed to HTTP; its OnHttpCancel then removes it from
			// vHttpList without any native callback.
			stub.oHttpStub.cancel();
		}
	}

	// load code segment file
	public byte[] loadCodeSeg(String sURL)
	{
		byte[] b = null;
		
		FileInputStream inputstream = null;
		try
		{
			// Code segments live directly under codeseg as raw bytes with no cache header. Their
			// names are computed with a null app-cache value.
			String sName = TextKit.getURLCacheName(sURL, null);
			File file = new File(mCodeSegDir, sName);
			if (!file.exists())
			{
				return null;
			}
			
			inputstream = new FileInputStream(file);
			b = new byte[inputstream.available()];
			inputstream.read(b);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A read failure yields null, the same result as a missing file.
			b = null;
		}
		finally
		{
			if (inputstream != null)
			{
				try
				{
					inputstream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return b;
	}
	
	// save code segment file
	public void saveCodeSeg(String sURL, byte[] b)
	{
		FileOutputStream outputstream = null;
		// bFailed is cleared only after a successful write or when the file already exists, so the
		// cleanup after finally runs only on failure.
		boolean bFailed = true;
		String sName = TextKit.getURLCacheName(sURL, null);
		try
		{
			File file = new File(mCodeSegDir, sName);
			// An existing segment is never overwritten; the first saved copy stays until
			// clearCodeSegCache.
			if (file.exists())
			{
				bFailed = false;
				return;
			}
			
			file.createNewFile();
			outputstream = new FileOutputStream(file);
			outputstream.write(b);
			bFailed = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (outputstream != null)
			{
				try
				{
					outputstream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Runs after the stream is closed in finally, so the partly written file can be deleted.
		if (bFailed)
		{
			try
			{
				File file = new File(mCodeSegDir, sName);
				file.delete();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// clear code segment files
	public void clearCodeSegCache()
	{
		try
		{
			// Deletes every entry in codeseg; a missing directory gives null and nothing happens.
			File[] fa = mCodeSegDir.listFiles();
			if (null != fa)
			{
				for (int i=0; i<fa.length; ++i)
				{
					fa[i].delete();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// clear temp
	public void clearTemp()
	{
		try
		{
			// Deletes every entry in the temp directory; a missing directory gives null and
			// nothing happens.
			File[] fa = mTempDir.listFiles();
			if (null != fa)
			{
				for (int i=0; i<fa.length; ++i)
				{
					fa[i].delete();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// save data to cache
	public void saveDataAsCache(byte[] data, String sURL)
	{
		// Save data to cache
		DataOutputStream stream = null;
		File cf = null;
		try
		{
			// One timestamp serves as both the last-used time and the fetch time.
			long iTime = System.currentTimeMillis();
			
			{
				String sName = TextKit.getURLCacheName(sURL, mAppCache);
				String sPath = String.format("%02d/%s", TextKit.getCacheSlotNum(sURL), sName);
				cf = new File(mCacheDir, sPath);
				stream = new DataOutputStream(new FileOutputStream(cf));
				stream.writeUTF(sURL);
				// The content type is the file extension of the URL, because no server headers
				// exist for this data.
				stream.writeUTF(TextKit.getFileExt(sURL));
				stream.writeLong(iTime);
				stream.writeLong(iTime);
				// A max age of -1 makes loadFile treat the entry as always fresh, so extracted
				// package files are not fetched again.
				stream.writeInt(-1);
				stream.write(data);
				
			}
			
		}
		catch (Exception e)
		{
			if (mDebug)
			{
				Log.i(TAG, e.getMessage());
			}
			// A non-null stream means the file was created, so the partial record is removed.
			if (stream != null)
			{
				cf.delete();
			}
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	// update
	public int update()
	{
		// Synchronous stubs are processed until 16 have completed at once (return 2) or the queue
		// is empty. Stubs handed to HTTP do not count, so one pass can start any number of
		// requests.
		int iLoadCount = 0;
		while (iLoadCount < 16)
		{
			if (mSyncList.isEmpty())
			{
				break;
			}
			
			FileStub stub = mSyncList.elementAt(0);
			mSyncList.removeElementAt(0);
			
			if (2 == loadFile(stub))
			{
				++iLoadCount;
			}
		}
		
		iLoadCount = 0;
		while (iLoadCount < 16)
		{
			// The counter also rises at the top of each iteration, so a completed stub costs 2.
			// Example: if all complete, 8 stubs are handled; if all go to HTTP, 16 are.
			++iLoadCount;
			
			if (mAsyncList.isEmpty())
			{
				break;
			}
			
			FileStub stub = mAsyncList.elementAt(0);
			mAsyncList.removeElementAt(0);
			
			if (2 == loadFile(stub))
			{
				++iLoadCount;
			}
		}
		
		// Batches filled by the loadFile calls above are sent only here, after both queues have
		// been processed.
		sendBatches();
		flushAllCache(1);
		
		return 0;
	}
	
	// load file
	public int loadFile(FileStub stub)
	{
		// The current time is captured once, for the cache freshness check.
		Date date = new Date();
		
		String sURL = stub.sURL;
		
		if (stub.sURL.startsWith("dkt://")) 
		{			
			if (null != mDKTPath)
			{
				sURL = mDKTPath + sURL.substring(6);
			}
			else
			{
				sURL = "res://" + sURL.substring(6);
			}
		}
		
		if (sURL.startsWith("file://"))
		{
			String sFilePath = sURL.substring(7);
			
			// remove query part
			{
				int nPos = sFilePath.indexOf("?");
				if (nPos >= 0)
				{
					sFilePath = sFilePath.substring(0, nPos);
				}
			}
			
			// remove profile part
			{
				int nPos = sFilePath.indexOf(";");
				if (nPos >= 0)
				{
					sFilePath = sFilePath.substring(0, nPos);
				}
			}
			
			// remove hash part
			{
				int nPos = sFilePath.indexOf("#");
				if (nPos >= 0)
				{
					sFilePath = sFilePath.substring(0, nPos);
				}
			}
			
			stub.sContentType = TextKit.getFileExt(sFilePath);
			
			File file = new File(sFilePath);
			if (file.exists() && file.canRead())
			{
				stub.aData = new byte[(int) file.length()];
				try
				{
					FileInputStream inputstream = new FileInputStream(file);
					inputstream.read(stub.aData);
					inputstream.close();					
					nativeOnFileDone(stub.iCObject, stub.aData, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					nativeOnFileError(stub.iCObject);
				}
			}
		    else
		    {
		    	Log.i(TAG, String.format("load error, %s", sURL));
		    	nativeOnFileError(stub.iCObject);
		    }
			// Returns 2 on success and on error alike, because the native side has already been
			// notified either way.
			return 2;
		}
		
		if (sURL.startsWith("res://"))
		{
			String sFilePath = sURL.substring(6);
			
			// remove query part
			{
				int nPos = sFilePath.indexOf("?");
				if (nPos >= 0)
				{
					sFilePath = sFilePath.substring(0, nPos);
				}
			}
			
			// remove profile part
			{
				int nPos = sFilePath.indexOf(";");
				if (nPos >= 0)
				{
					sFilePath = sFilePath.substring(0, nPos);
				}
			}
			
			// remove hash part
			{
				int nPos = sFilePath.indexOf("#");
				if (nPos >= 0)
				{
					sFilePath = sFilePath.substring(0, nPos);
				}
			}

			stub.sContentType = TextKit.getFileExt(sFilePath);
			
			InputStream input = null;
			try
			{
				// Assets are opened under "res/". A missing asset throws, the exception is
				// swallowed, and the null check below reports the error.
				input = mMainApp.mAssetManager.open("res/" + sFilePath);
			}
			catch (IOException e)
			{
			}
					
			if (null == input)
			{
				Log.i(TAG, String.format("load error, %s", sURL));
				nativeOnFileError(stub.iCObject);
				return 2;
			}
			
			try
			{
				// Reads in 256-byte chunks until read returns -1, so assets of unknown length are
				// handled.
				byte b[] = new byte[256];
				int len = 0;
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				do
				{
					len = input.read(b);
					if (len > 0)
					{
						bos.write(b, 0, len);
					}
				} while (len >= 0);
				
				stub.aData = bos.toByteArray();
				bos.close();
				
				input.close();
				
				nativeOnFileDone(stub.iCObject, stub.aData, null);
			}
			catch (java.io.IOException e)
			{
				Log.i(TAG, String.format("load error, %s", sURL));
				nativeOnFileError(stub.iCObject);
			}
			finally
			{
				if (null != input)
				{
					try
					{
						input.close();
					}
					catch (java.io.IOException e)
					{
					}
				}
			}
			
			return 2;
		}
		
		long iCacheTime = 0;
		// Cache lookup is skipped when NO_CACHECHECK (0x01) is set.
		if (0 == (stub.iFlag & NO_CACHECHECK)) // cache file check
		{
			CacheStub cs = getCacheFile(stub.sURL);
			if (null != cs)
			{
				// Max age is stored in seconds and converted to ms here. An entry is fresh under
				// NO_UPDATECHECK, or with a negative age, or until iTime + age. Example: iTime T
				// with age 60 stays fresh until T + 60000.
				long iMaxAge = cs.iMaxAge * 1000L;
				if (( 0 != (stub.iFlag & NO_UPDATECHECK))
						 || ( cs.iMaxAge < 0 )
						 || ( cs.iTime + iMaxAge > date.getTime() ))
				{
					// store the file content type
					if (null != cs.sContentType && !"".equals(cs.sContentType))
					{
						stub.sContentType = cs.sContentType;
					}
					else
					{
						stub.sContentType = TextKit.getFileExt(stub.sURL);
					}
					if (mDebug)
					{
						Log.i(TAG, String.format("load file via cache : %s", sURL));
					}
					
					nativeOnFileDone(stub.iCObject, cs.fileData, stub.sContentType);
					return 2;
				}
				
				// A stale entry's fetch time is kept so it can be sent with the HTTP request and
				// the batch body; onFileLoad still falls back to this entry on failure.
				iCacheTime = cs.iTime;
			}
		}
		// Stored on the stub because a batch sends its request later, in endBatch or OnHttpOpen.
		stub.cacheTime = iCacheTime;
		
		// batch
		boolean bBatching = batchFile(stub, sURL);
		
		if (!bBatching)
		{
			if (mDebug)
			{
				Log.i(TAG, String.format("load file via http : %s", sURL));
			}
			// The stub itself is the listener, so its OnHttpDone or OnHttpError later calls
			// onFileLoad.
			stub.oHttpStub = mMainApp.mHttpHub.request(sURL, stub, iCacheTime, true, stub.iPriority);
			vHttpList.addElement(stub.oHttpStub);
		}
		
		return 0;
	}
	
	/**
	 * Called from HTTP callbacks. Missing data, 304, status 400 or higher, and status 0 (used for
	 * errors) all fall back to the cached copy. Example: a 404 with a cached copy still delivers
	 * the cached bytes.
	 */
	public void onFileLoad(FileStub stub, byte[] data, long iDate, int iStatusCode, int iAge, String sContentType)
	{
		if (null == data
				|| iStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED
				|| iStatusCode >= 400
				|| iStatusCode == 0)
		{
			CacheStub cs = getCacheFile(stub.sURL);
			if (null != cs)
			{
				cs.iLastUsed = System.currentTimeMillis();
				// Only a 304 renews the entry, setting its fetch time to now and taking the new
				// max age. Other failures update just the last-used time.
				if (iStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					cs.iMaxAge = iAge;
					cs.iTime = cs.iLastUsed;
				}
				data = cs.fileData;
				
				// save cache again 
				saveCacheFile(cs);
				
				// store the file content type
				if (null != cs.sContentType && !"".equals(cs.sContentType))
				{
					stub.sContentType = cs.sContentType;
				}
				else
				{
					stub.sContentType = TextKit.getFileExt(stub.sURL);
				}
				
				nativeOnFileDone(stub.iCObject, data, stub.sContentType);
			}
			else
			{
				// With no cached copy a failure reaches native code as an error.
				Log.i(TAG, String.format("load error, %s", stub.sURL));
				nativeOnFileError(stub.iCObject);
				return;
			}
		}
		else
		{			
			
			stub.sContentType = sContentType;
			
			// Native code receives the data before it is saved, so a failed save does not affect
			// delivery.
			nativeOnFileDone(stub.iCObject, data, sContentType);
			
			// writeUTF cannot take null, so a missing content type is stored as an empty string.
			if (null == sContentType)
				sContentType = "";
			
			if (0 == (stub.iFlag & NO_CACHESAVE))
			{
				// The NO_CACHE test also rejects NO_CACHECHECK, so a stub with only 0x01 set is
				// not saved either. iDate must be positive. Example: iFlag 0x04 is still saved.
				if (0 == (stub.iFlag & NO_CACHE) && iDate > 0)
				{
					CacheStub cs = new CacheStub();
					cs.sURL = stub.sURL;
					cs.iLastUsed = System.currentTimeMillis();
					cs.iTime = System.currentTimeMillis();
					cs.iMaxAge = iAge;
					cs.sContentType = sContentType;
					cs.fileData = data;
					saveCacheFile(cs);
				}
			}
		}
	}
	
	/**
	 * Returns the first batch with the same mask holding at most 10 stubs; otherwise it creates
	 * one. A batch can therefore reach 11 stubs. Masks are compared by reference, which matches
	 * because batchFile passes the string stored in vBatchURLMasks.
	 */
	public BatchStub getBatch(String sType, String sURL)
	{
		for (int i=0; i<vBatchList.size(); ++i)
		{
			BatchStub bs = vBatchList.elementAt(i);
			if (bs.sURLMask == sType && bs.iStubList.size() <= 10)
			{
				return bs;
			}
		}
		
		BatchStub bs = new BatchStub();
		bs.sURLMask = sType;
		bs.sURL = sURL;
		vBatchList.addElement(bs);
		return bs;
	}
	
	public boolean batchFile(FileStub stub, String sURL)
	{
		// Masks are tried in insertion order and the first prefix match wins.
		for (int i=0; i<vBatchURLMasks.size(); ++i)
		{
			String sMask = vBatchURLMasks.elementAt(i);
			if (sURL.startsWith(sMask))
			{
				BatchStub bs = getBatch(sMask, vBatchURLs.elementAt(i));
				if (null != bs)
				{
					bs.iStubList.addElement(stub);
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		
		return false;
	}
	
	public void sendBatches()
	{
		// After this call every batch has been sent or discarded, so a batch never spans two
		// update() passes.
		for (int i=0; i<vBatchList.size(); ++i)
		{
			BatchStub bs = vBatchList.elementAt(i);
			bs.endBatch();
		}
		vBatchList.removeAllElements();
	}
	
	public void setHttpBatch(String sURLMask, String sBatchURL)
	{
		// An existing mask gets its batch URL replaced, or the pair is removed when the URL is
		// null or empty. An unknown mask is appended, so each mask is stored at most once.
		int size = vBatchURLMasks.size();
		for (int i=0; i<size; ++i)
		{
			if (vBatchURLMasks.elementAt(i).equals(sURLMask))
			{
				if (null != sBatchURL && sBatchURL.length() > 0)
				{
					vBatchURLs.setElementAt(sBatchURL, i);
				}
				else
				{
					vBatchURLMasks.removeElementAt(i);
					vBatchURLs.removeElementAt(i);
				}
				return;
			}
		}
		
		vBatchURLMasks.addElement(sURLMask);
		vBatchURLs.addElement(sBatchURL);
	}
	
	/**
	 * Blocks the calling thread until the worker finishes. Returns 0 (done), -1 (cancelled), -2
	 * (error) or -3 (HTTP status 300 or higher).
	 */
	public int downloadPackage(String sURL, String sBasePath, String sTextDownload, String sTextExtract, String sTextCancel)
	{
		PackageDownloader download = new PackageDownloader();
		return download.download(sURL, sBasePath, sTextDownload, sTextExtract, sTextCancel);
	}
	
	/**
	 * Downloads one zip on a worker thread, showing progress on the UI thread, and stores every
	 * entry in the cache under mBasePath + entry name.
	 */
	class PackageDownloader implements Runnable, DialogInterface.OnClickListener
	{
		
	     private final int EStatus_Done = 0;
	     private final int EStatus_Cancel = -1;
	     private final int EStatus_Error = -2;
	     private final int EStatus_NotFound = -3;
	     
		 /**
		  * Size of the shared read buffer, and the unit for the download progress shown in
		  * megabytes.
		  */
		 private final int kOneM = 1024*1024;
		 private String mURL = "";
		 private String mTextDownload = "";
		 private String mTextExtract = "";
		 private String mTextCancel = "";
		 private String mBasePath = "";
		 private ProgressDialog mProgress;
		 /**
		  * Set by the dialog's cancel button and checked by the worker in checkCancel.
		  */
		 private boolean mCancel = false;
		 private int mStatusCode = EStatus_Done;
		 
		 /**
		  * mLocker is the monitor download waits on and run notifies at its end.
		  */
		 PackageDownloader() { mLocker = new Object(); }
		
		 public int download(String sURL, String sBasePath, String sTextDownload, String sTextExtract, String sTextCancel)
		 {
	  	    mURL = sURL;
	  	  	mBasePath = sBasePath;
	  	    mTextDownload = sTextDownload;
	  	    mTextExtract = sTextExtract;
	  	    mTextCancel = sTextCancel;
	  	    mStatusCode = EStatus_Done;
	  	    
	  	    Thread mThread = new Thread(this); 
	  	    
	  	    // waiting mutex; the thread starts under it, so its notifyAll comes after the wait
	  	    synchronized (mLocker)
	  	    {
	  	    	mThread.start();
		  	  	try
	  	    	{
		  	  		// Returns when run calls notifyAll. An interrupt also ends the wait, and the
		  	  		// current status is returned.
		  	  		mLocker.wait();
	  	    	} 
	  	    	catch (InterruptedException e) {}
	  	    }
	  	    
	  	    return mStatusCode;
		 }
		 
		 public void cancel()
		 {
			 // The status is set before the flag, so the worker's catch blocks, which skip error
			 // codes when mCancel is set, leave it at EStatus_Cancel.
			 mStatusCode = EStatus_Cancel;
			 mCancel = true;
		 }
		 
		 /**
		  * The dialog is created on the UI thread, and its button calls this downloader's onClick.
		  * If the UI thread is blocked in download, the dialog can only appear after download
		  * returns.
		  */
		 protected void showProgress(final String sTextProgress, final String sFormat,final int progress, final int max)
		 {
			mMainApp.mMainActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try
						{
							mProgress = new ProgressDialog( mMainApp.mMainActivity);
							mProgress.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
							mProgress.setProgress(progress);
							mProgress.setMax(max);
							mProgress.setMessage(sTextProgress);
							mProgress.setCancelable(true);
							mProgress.setProgressNumberFormat(sFormat);
							mProgress.setButton(mTextCancel, PackageDownloader.this);
							
							mProgress.show();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}						
					}
				});
			
		 }
		 
		 public Object mLocker;
		 
		 /**
		  * Does nothing until the dialog exists. Both runnables are posted to the UI thread in
		  * order, so showProgress has run by the time any later update executes.
		  */
		 protected void updateProgress(final String sTextProgress, final String sFormat,final int progress, final int max)
		 {
			 mMainApp.mMainActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if (null != mProgress)
						{
							mProgress.setMessage(sTextProgress);
							mProgress.setProgress(progress);
							mProgress.setMax(max);
							mProgress.setProgressNumberFormat(sFormat);
						}
					}
				});
		 }
		 
		 protected void dimissProgressDialog()
		 {
			 mMainApp.mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {						
						try
						{
							if (null != mProgress)
								mProgress.cancel();
						}
						catch (Exception e)
						{
						}						
					}
				});
		 }
		 
		 /**
		  * The exception unwinds to run's catch blocks, where the cancel status is kept and the
		  * partial file is left for a later resume.
		  */
		 private void checkCancel() throws Exception
		 {
			 if (mCancel)
			 {
				 throw new Exception("User cancel!");
			 }
		 }
		 
		 @Override
		public void run()
		 {
			// One 1 MB buffer is reused for the download and for extraction.
			byte[] buffer = new byte[kOneM];
			File file = null;
			RandomAccessFile raf = null;
			HttpURLConnection conn = null;
			try
			{
				showProgress(mTextDownload, "%1dM/%2dM", 0, 1);
				
				String sURL = mURL;
				String sHost = "";
								
				// find the end of the host part after "http://"
				int nHostEnd = sURL.indexOf("/", 7);
				if (nHostEnd < 0)
				{
					nHostEnd = sURL.length();
				}
				sHost = sURL.substring(7, nHostEnd);
				String proxyhost = null;
				
				WifiManager wmngr = (WifiManager) mMainApp.mMainActivity.getSystemService(Context.WIFI_SERVICE);
				android.net.wifi.WifiInfo wifiinfo = null;
				if(wmngr != null && wmngr.isWifiEnabled())
				{
					wifiinfo = wmngr.getConnectionInfo();
				}
				 
				// use the system proxy when not connected through wifi
				if ( (wifiinfo == null || wifiinfo.getIpAddress() == 0)  && Proxy.getDefaultPort() > 0 )
				{
					proxyhost = Proxy.getDefaultHost();
					if (80 != Proxy.getDefaultPort())
					{
						proxyhost = proxyhost + ":" + Proxy.getDefaultPort();
					}  
				}
				if (  proxyhost != null && proxyhost.length() > 0 )
				{
					// The request goes to the proxy with the original path, and the original host
					// is sent in the X-Online-Host header.
					sURL = "http://" + proxyhost + sURL.substring(nHostEnd);
				}

				conn = (HttpURLConnection)(new URL(sURL)).openConnection();
				conn.setDoInput(true);  
				conn.setUseCaches(false);
				if ( proxyhost != null )
				{
					conn.setRequestProperty("X-Online-Host", sHost);
					conn.setRequestProperty("Accept", "*/*");
				}	
				
				conn.setRequestProperty("Content-type", "application/octet-stream");
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("Pragma", "no-cache");
				
				// The local file name is the whole URL with / : \ # ? replaced by '_'. It lives in
				// the cache root, which clearCache() empties.
				String sFileName = mURL.replace('/', '_').replace(":","_").replace("\\", "_").replace("#", "_").replace("?", "_");
				
				file = new File(mCacheDir, sFileName);
				int nContentSize = 0;
				int nTotalSize = 0;
				
				// check local file and set range
				if(file.exists())
				{					
					 FileInputStream fi = null;
					 try
					 {
						  fi = new FileInputStream(file);
						  nContentSize = fi.available();
						  conn.setRequestProperty("Range", String.format("bytes=%d-", nContentSize));
					 }
					 catch(Exception e)
					 {
						 nContentSize = 0;
						 file.delete();
					 }
					 finally
					 {
						 try
						 {
							 if(fi != null)
								fi.close();
						 }
						 catch(Exception e){}								 
					 }
				}
				
				boolean bOK = false;
				int nContentLen = conn.getContentLength();
				int nResponseCode = conn.getResponseCode();
				// 416: requested range not satisfiable, the local file is already complete
				if(nResponseCode == 416)
				{
					bOK = true;
				}
				else if(nResponseCode < HttpURLConnection.HTTP_MULT_CHOICE)
				{
					// A 200 means the server ignored the range, so the file is restarted from byte
					// 0. A 206 appends after the existing bytes.
					if(HttpURLConnection.HTTP_OK == nResponseCode)
					{
						file.delete();
						nContentSize = 0;
					}
					
					InputStream is = conn.getInputStream();
					raf = new RandomAccessFile(file, "rw");
					raf.seek(nContentSize);
					
					// Progress is shown in whole megabytes. Example: 3 MB present plus 5 MB
					// remaining shows 0..8.
					nTotalSize = nContentSize + nContentLen;
					int nRead = 0;
					int len = 0;
					updateProgress(mTextDownload, "%1dM/%2dM", (nRead+nContentSize)/kOneM, nTotalSize/kOneM);
					while ((len = is.read(buffer)) != -1)
					{
						raf.write(buffer, 0, len);
						nRead+=len;
						updateProgress(mTextDownload, "%1dM/%2dM", (nRead+nContentSize)/kOneM, nTotalSize/kOneM);						
						checkCancel();
					}
					bOK = true;
				}
				else
				{
					// Statuses of 300 or higher skip extraction.
					mStatusCode = EStatus_NotFound;
				}
				
				if (bOK)
				{
					// unzip
					checkCancel();
					ZipFile  zipFile = null;
					try
					{
						// Each non-directory entry is read fully into memory and saved as a
						// never-expiring cache record, so later loads of mBasePath + entry name
						// come from the cache.
						zipFile = new ZipFile(file);
						int nFileCount = zipFile.size();
						int nCurFileCount = 0;
						updateProgress(mTextExtract, "%1d/%2d", 0, nFileCount);
						
						Enumeration<? extends ZipEntry> entries = zipFile.entries();
						if (null == entries)
						{
							throw new Exception("zip file was Crashed!");
						}
						
						while(entries.hasMoreElements())
		                {
							checkCancel();
		                    ZipEntry entry = entries.nextElement();
		                    if (!entry.isDirectory())
		                    {
		                    	ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
		                        InputStream is = zipFile.getInputStream(entry);
		                        
		                        int len;
		                        while ((len = is.read(buffer)) != -1)
		                        {
		                        	outputstream.write(buffer, 0, len);
		                        	checkCancel();
		                        }
		                        is.close();
		                        saveDataAsCache(outputstream.toByteArray(), mBasePath+entry.getName());
		                    }		
		                    ++nCurFileCount;
		                    updateProgress(mTextExtract, "%1d/%2d", nCurFileCount, nFileCount);
		                }
					}
					catch (Exception e)
					{
						if (mDebug)
						{
							Log.i(TAG, e.getMessage());
						}
						// An extraction failure not caused by cancel deletes the zip so the next
						// attempt downloads it again. After a cancel the file is kept.
						if (!mCancel)
						{
							file.delete();
							mStatusCode = EStatus_Error;
						}
					}
					finally
					{
						try { if (zipFile != null) zipFile.close(); } catch (Exception e) {}
					}
				}
			    
			} 
			catch (Exception e)
			{
				if (mDebug)
				{
					Log.i(TAG, e.getMessage());
				}
				if (!mCancel)
				{
					mStatusCode = EStatus_Error;
				}
		    }
			finally
			{
				try
				{
					if(raf != null)
						raf.close();
					if(conn != null)
						conn.disconnect();
				}
				catch(Exception e){}
			}
			
			// The dialog is dismissed before the waiting caller is released.
			dimissProgressDialog();
			synchronized (mLocker)
			{
		    	mLocker.notifyAll();
			}
		}
		 
		/**
		 * Any button of the progress dialog cancels the download.
		 */
		public void onClick(DialogInterface dialog, int which)
		{
			cancel();
		}
	}
	
	/**
	 * Accepts names that start with prefix (a null prefix skips this test) and end with endfix.
	 * Example with "res_" and ".jpg": "res_a.jpg" passes, while "res_.jpg" fails because the
	 * remainder must be longer than endfix.
	 */
	private class starFileFilter implements FilenameFilter
	{
		public String prefix = "";
		
		public String endfix = null;
		
		@Override
		public boolean accept(File dir, String filename)
		{
			if (null != prefix)
			{
				if (!filename.startsWith(prefix))
				{
					return false;
				}
				filename = filename.substring(prefix.length());
			}
			
			String end = null;
			if (null != endfix)
			{
				int nLen = filename.length();
				if (nLen > endfix.length())
				{
					end = filename.substring(nLen - endfix.length(), nLen);
				}
			}
			
			if ((null != endfix && endfix.equals(end))
					|| null == endfix)
			{
				return true;
			}
			return false;
		}
	}
	
	/**
	 * In-memory form of one cache record, read and written field by field by getCacheFile and
	 * saveCacheFile.
	 */
	public class CacheStub
	{
		public String sURL = null;
		public String sContentType = null;
		public long iLastUsed = 0;
		/**
		 * Fetch or revalidation time in ms; with iMaxAge it decides freshness in loadFile.
		 */
		public long iTime = 0;
		/**
		 * Seconds; a negative value means loadFile never treats the entry as stale.
		 */
		public int iMaxAge = -1;
		public byte[] fileData = null;
	}
	
	/**
	 * Groups stubs whose URL matches one mask into a single POST to sURL. When the response
	 * arrives, every stub is answered through onFileLoad.
	 */
	public class BatchStub implements JNIHttpListener
	{
		public String sURL = null;
		public String sURLMask = null;
		public Vector<FileStub> iStubList = new Vector<FileStub>();
		
		public JNIHttpStub oHttpStub = null;
		
		/**
		 * An empty batch is just cleared. A single stub gets an ordinary request for its own
		 * stub.sURL. Two or more share one POST with priority 200 + count, so 5 stubs give 205.
		 */
		public void endBatch()
		{
			int iTotalSize = iStubList.size();
			if (0 == iTotalSize)
			{
				sURL = null;
				sURLMask = null;
				return;
			}
			
			if (1 == iTotalSize)
			{
				FileStub stub = iStubList.elementAt(0);
				stub.oHttpStub = mMainApp.mHttpHub.request(stub.sURL, stub, stub.cacheTime, true, stub.iPriority);
				vHttpList.addElement(stub.oHttpStub);
				
				sURL = null;
				sURLMask = null;
				
				return;
			}
			
			int iPriority = 200 + iTotalSize;
			oHttpStub = mMainApp.mHttpHub.request(sURL, this, 0, true, iPriority);
			oHttpStub.setMethod("POST");
			
			vHttpList.addElement(oHttpStub);
		}
		
		/**
		 * Body: the stub count, then for each stub its URL and the date string of its cacheTime. A
		 * failure on one item is skipped silently.
		 */
		public int OnHttpOpen(JNIHttpStub httpstub)
		{
			OutputBuf buf = new OutputBuf();
			int iTotalSize = iStubList.size();
			
			try
			{
				buf.WriteInt(iTotalSize);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			for (int i=0; i<iTotalSize; ++i)
			{
				try
				{
					FileStub stub = iStubList.elementAt(i);
					buf.WriteUTF8(stub.sURL);
					Date date = new Date(stub.cacheTime);
					buf.WriteUTF8(getDateString(date));
				}
				catch (Exception e) { }
			}
			
			httpstub.setRequestContent(buf.ToByteArray());
			buf.close();
			
			return 0;
		}
		
		/**
		 * On 200 the response is read in list order: status, content type, age, length, data. A
		 * length of 0 or less gives null data, which onFileLoad answers from the cache.
		 */
		public int OnHttpDone(JNIHttpStub httpstub)
		{			
			int iStatus = httpstub.getStatusCode();
			
			int iTotalSize = iStubList.size();
			if (HttpURLConnection.HTTP_OK == iStatus)
			{
				InputBuf buf = new InputBuf();
				buf.SetBuf(httpstub.getRespondContent());
				for (int i=0; i<iTotalSize; ++i)
				{
					try
					{
						int iCode = buf.ReadInt();
						String sContentType = buf.ReadUTF8();
						int iAge = buf.ReadInt();
						
						FileStub stub = iStubList.elementAt(i);
						
						// The current time is passed as iDate so onFileLoad's positive-date test
						// allows saving.
						long iDate = System.currentTimeMillis();
						byte[] data = null;
						int len = buf.ReadInt();
						if (len > 0)
						{
							data = new byte[len];
							buf.ReadData(data);
						}
						
						onFileLoad(stub, data, iDate, iCode, iAge, sContentType);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// A read error sends this stub down the cache-fallback path with status 0.
						onFileLoad(iStubList.elementAt(i), null, 0, 0, 0, "");
					}
				}
				buf.close();
			}
			else
			{
				// Any status other than 200 sends every stub down the cache-fallback path.
				for (int i=0; i<iTotalSize; ++i)
				{
					FileStub stub = iStubList.elementAt(i);
					onFileLoad(stub, null, 0, 0, 0, "");
				}
			}
			
			vHttpList.removeElement(httpstub);
			
			return 0;
		}
		
		public int OnHttpError(JNIHttpStub httpstub)
		{
			int iTotalSize = iStubList.size();
			for (int i=0; i<iTotalSize; ++i)
			{
				FileStub stub = iStubList.elementAt(i);
				onFileLoad(stub, null, 0, 0, 0, "");
			}
			
			vHttpList.removeElement(httpstub);
			
			return 0;
		}
		
		/**
		 * A cancelled batch makes no callbacks for its stubs.
		 */
		public int OnHttpCancel(JNIHttpStub httpstub)
		{
			vHttpList.removeElement(httpstub);
			return 0;
		}
	}

	
	
	// FileStub
	public class FileStub implements JNIHttpListener
	{
		public String sURL = null;
		public long iSHACode = 0;
		public byte[] aPostData = null;
		public byte[] aData = null;
		public int iFlag = 0;
		public int iVersion = 0;
		/**
		 * Set once the request starts; cancel() and setPriority act on it.
		 */
		public JNIHttpStub oHttpStub = null;
		public String sContentType = "";
		public int iPriority = 0;
		/**
		 * Fetch time of a stale cache entry, or 0. Batches send it later.
		 */
		public long cacheTime = 0;
		/**
		 * Handle of the native requester, passed back in every native callback.
		 */
		public long iCObject = 0;
		
		public int getPriority() {return iPriority;}
		/**
		 * Forwards the new priority to a request already started.
		 */
		public void setPriority(int iPriority) 
		{
			this.iPriority = iPriority;
			if (null != oHttpStub)
			{
				oHttpStub.setPriority(iPriority);
			}
		}
		
		/**
		 * Switches to POST only when a non-empty body was given.
		 */
		public int OnHttpOpen(JNIHttpStub httpstub)
		{
			if (null != aPostData && aPostData.length > 0)
			{
				httpstub.setMethod("POST");
				httpstub.setRequestContent(aPostData);
			}
			
			return 0;
		}
		
		/**
		 * Reads max-age from Cache-Control. Example: "public, max-age=300" gives 300. A missing or
		 * unparsable value leaves -1, which loadFile treats as never expiring.
		 */
		public int OnHttpDone(JNIHttpStub httpstub)
		{
			int iMaxAge = -1;
			
			String sExp = httpstub.getRespondHeader("Cache-Control");
			
			String sContentType = httpstub.getRespondHeader("Content-Type");
			
			// get max-age
			if (null != sExp)
			{
				// "max-age=0" or "no-cache" anywhere in the header sets NO_CACHE, so onFileLoad
				// does not save the response.
				if (-1 != sExp.indexOf("max-age=0") || -1 != sExp.indexOf("no-cache"))
				{
					iFlag |= NO_CACHE;
				}
				else
				{
					try
					{
						int nMaxAgePos = sExp.indexOf("max-age=");
						if (nMaxAgePos >= 0)
						{
							String sMaxAge = sExp.substring(nMaxAgePos + 8).trim();
							
							int nMaxAgeEndPos = sMaxAge.indexOf(',');
							if (nMaxAgeEndPos >= 0)
							{
								sMaxAge = sMaxAge.substring(0, nMaxAgeEndPos);
							}
							
							iMaxAge = Integer.parseInt(sMaxAge);
						}
					}
					catch (Exception e)
					{
						iMaxAge = -1;
					}
				}
			}
			
			// The stub is dropped from the in-flight list before onFileLoad, so native code sees
			// no stale entry when it is called back.
			vHttpList.removeElement(httpstub);
			onFileLoad(this, httpstub.getRespondContent(), httpstub.getDate(), httpstub.getStatusCode(), iMaxAge, sContentType);
			
			return 0;
		}
		
		public int OnHttpError(JNIHttpStub httpstub)
		{
			vHttpList.removeElement(httpstub);
			// Status 0 makes onFileLoad use the cached copy or report an error.
			onFileLoad(this, null, 0, 0, 0, "");
			
			return 0;
		}
		
		public int OnHttpCancel(JNIHttpStub httpstub)
		{
			vHttpList.removeElement(httpstub);
			return 0;
		}
	}
	
	/**
	 * Each request ends in exactly one of these two calls, apart from cancelled or reset requests,
	 * which get neither.
	 */
	private native void nativeOnFileDone(long iCObject, byte[] data, String sContentType);
	private native void nativeOnFileError(long iCObject);

	
	public void freeCache() throws Exception {};
	
	/**
	 * Called at the end of every update() pass with argument 1.
	 */
	public void flushAllCache(int i){};
}
