/*
 * Downloads one URL on a background thread into the app's files directory and reports progress,
 * completion or failure through a Handler to an ObbDownloaderListener. The constructor builds the
 * Handler before starting the thread, so run always finds mHandler set, and the Handler is tied to
 * the constructing thread's Looper, where all listener calls happen. cancel sets a volatile flag
 * that the copy loop checks after each read, before writing.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ObbDownloader implements Runnable{
	private final String TAG = "ObbDownloader";
	
	private boolean mDebug = false;
	
	private Context mContext = null;
	private Thread mThread = null;
	private String mURL = "";
	private volatile Boolean mCancel = false;
	private Handler mHandler = null;
	
	/**
	 * Message codes passed from run to the Handler in msg.what.
	 */
	private final int kDownloadDone = 0;
	private final int kDownloading = 1;
	private final int kDownloadFailed = 2;
	
	public interface ObbDownloaderListener{
		public void onDownloading(int current, int total);
		public void onDownloadDone();
		public void onDownloadFailed();
	};
	private ObbDownloaderListener mListener = null;
	
	public ObbDownloader(Context context, String URL, ObbDownloaderListener listener){
		mContext = context;
		mURL = URL;
		mListener = listener;
		mThread = new Thread(this);
		mHandler = new Handler(){
			public void handleMessage(android.os.Message msg){
				switch (msg.what) {
				case kDownloadDone:
					if(mListener != null)
						mListener.onDownloadDone();
					break;
				case kDownloading:
					if(mListener != null)
						mListener.onDownloading(msg.arg1, msg.arg2);
					break;
				case kDownloadFailed:
					if(mListener != null)
						mListener.onDownloadFailed();
					break;
				default:
					break;
				}
			};
		};
		mThread.start();
	}
	
	public void cancel(){
		mCancel = true;
	}
	
	@Override
	public void run(){
				
		FileOutputStream outstream = null;
		HttpURLConnection urlConnection = null;
		try {
			String sURL = mURL;
			int posSep = sURL.indexOf("/", 7);
			if (posSep < 0)posSep = sURL.length();
			String host = sURL.substring(7, posSep);
			
			String proxy = getProxy();
			if(proxy != null && proxy.length() > 0){
				sURL = "http://" + proxy + sURL.substring(posSep);
			}
			
			if(mDebug)
				Log.i(TAG, String.format("url : %s", sURL));
				
			URL myURL = new URL(sURL);
            urlConnection = (HttpURLConnection) myURL.openConnection();

            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            if(proxy != null){
            	urlConnection.setRequestProperty("X-Online-Host", host);
            	urlConnection.setRequestProperty("Accept", "*/*");
            }
            // download file
            urlConnection.setRequestProperty("Content-type", "application/octet-stream");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Pragma", "no-cache"); 
            
            URL url = new URL(this.mURL);
            File file = new File(mContext.getFilesDir(), url.getFile().replace('/', '_'));
            if(mDebug)
    			Log.i(TAG, String.format("file : %s", file.getAbsolutePath()));		
            file.exists();

            int downloaded = 0;
            // getContentLength returns -1 when the length is unknown, and that value is then
            // passed as total in every progress callback.
            int contentLength = urlConnection.getContentLength();
            if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
            	InputStream in = urlConnection.getInputStream();
    			byte [] buffer = new byte[1024 * 1024];
    			int len = 0;
    			outstream = new FileOutputStream(file);
    			// Each read of up to 1 MB is written, then a progress message carries the running
    			// byte count in arg1 and the total in arg2.
    			while((len = in.read(buffer)) != -1){
    				// Cancelling throws so the catch reports onDownloadFailed and finally closes
    				// the file and connection; the partly written file stays on disk.
    				if(mCancel){
    					throw new Exception("cancel!");	    					
    				}
    				outstream.write(buffer, 0, len);
    				downloaded += len;
    				
    				Message msg = new Message();
    				msg.what = kDownloading;
    				msg.arg1 = downloaded;
    				msg.arg2 = contentLength;
    				mHandler.sendMessage(msg);
    			}
    			
    			mHandler.sendEmptyMessage(kDownloadDone);
    		}else{
    			mHandler.sendEmptyMessage(kDownloadFailed);
    		}						
		} catch (Exception e) {
			mHandler.sendEmptyMessage(kDownloadFailed);
		} finally{
			if(outstream != null){
				try {
					outstream.close();
				} catch (Exception e2) {
				}
			}
			if(urlConnection != null){
				urlConnection.disconnect();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private String getProxy(){
		String proxyDomain = null;
		WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		if(manager != null && manager.isWifiEnabled()){
			 // Wi-Fi counts as connected only when it also has a non-zero IP address, and then no
			 // proxy is used; otherwise the default proxy host is returned, with ":port" appended
			 // unless the port is 80.
			 if(manager.getConnectionInfo() != null && manager.getConnectionInfo().getIpAddress() != 0)return proxyDomain;
		}
		
		if(Proxy.getDefaultPort() > 0){
			proxyDomain = Proxy.getDefaultHost();
			if(80 != Proxy.getDefaultPort())
				proxyDomain = proxyDomain + ":" + Proxy.getDefaultPort();
		}
		return proxyDomain;
	}
}
