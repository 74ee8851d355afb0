/*
 * Queues HTTP requests and runs them on background worker threads that poll a shared vector every
 * 100 ms, parse the body as JSON and hand the job back through a Handler. request appends a stub
 * to mRequestList, run takes jobs from its front, and handleMessage calls the stub's listener on
 * the thread that created this object. Without Wi-Fi, the system default proxy is used by
 * rewriting the URL and passing the real host in an X-Online-Host header.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHttpRequest implements Runnable{
	private final String TAG = "JSONHttpRequest";
	
	public boolean mDebug = false;
	private DefaultHttpClient mDefaultHttpClient;
	/**
	 * Pending jobs; every add and pop is guarded by synchronizing on this vector.
	 */
	private Vector<JSONHttpRequestStub> mRequestList = new Vector<JSONHttpRequestStub>();
	
	private boolean mRunning = false;
	private Context mContext = null;
	
	public JSONHttpRequest(Context context){
		mDefaultHttpClient = new DefaultHttpClient();
		mContext = context;
		mRunning = true;
		new Thread(this).start();
	}
	
	/**
	 * 
	 * @param context context for getproxy
	 * @param threadCount count of downloading thread.
	 */
	public JSONHttpRequest(Context context, int threadCount){
		mDefaultHttpClient = new DefaultHttpClient();
		// Several threads share one client, so it is rebuilt over a ThreadSafeClientConnManager;
		// the first client only supplies default params and the scheme registry.
		mDefaultHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(mDefaultHttpClient.getParams(),
				mDefaultHttpClient.getConnectionManager().getSchemeRegistry()), mDefaultHttpClient.getParams());
		mContext = context;
		mRunning = true;
		for(int i = 0; i < threadCount; i ++)
			new Thread(this).start();
	}
	
	public void setDebug(Boolean debug){
		mDebug = debug;
	}
	
	public JSONHttpRequestStub request(String URL, List<NameValuePair> param, JSONHttpRequestListener listener, Object userdata){
		JSONHttpRequestStub job = new JSONHttpRequestStub();
		job.mListener = listener;
		job.mURL = URL;
		job.mUserData = userdata;
		job.mParams = param;
		synchronized (mRequestList) {			
			mRequestList.add(job);
		}
		return job;
	}
	
	/**
	 * Removing a job a worker has already taken does not stop the request, but clearing mListener
	 * means its result is never delivered.
	 */
	public void cancel(JSONHttpRequestStub job){
		synchronized (mRequestList) {			
			mRequestList.removeElement(job);
		}
		if(job.mListener != null){
			job.mListener.OnJSONRequestCancel(job);			
		}
		job.mListener = null;
	}
	
	public void close(){
		// Workers exit after their current job or sleep; queued jobs are dropped without any
		// listener callback.
		mRunning = false;
		mRequestList.clear();
	}
	
	public void run(){
		while(mRunning){
			JSONHttpRequestStub job = null;
			
			synchronized (mRequestList) {
				if(!mRequestList.isEmpty()){
					job = mRequestList.firstElement();
					mRequestList.remove(0);
				}
			}
			
			if(job != null){
				Message msg = new Message();
				try {					
					String URL = job.mURL;
				    int posSep = URL.indexOf("/", 7);
				    if (posSep < 0)posSep = URL.length();
					
					String host = URL.substring(7, posSep);
					
					String proxy = getProxy();
					if(proxy != null && proxy.length() > 0){
						URL = "http://" + proxy + URL.substring(posSep);
					}
					
					if(mDebug)
						Log.i(TAG, String.format("url : %s", URL));
					
					HttpUriRequest request = null;
					// Non-null params send a UTF-8 form-encoded POST; null params send a GET.
					if(job.mParams != null){
						HttpPost method = new HttpPost(URL);
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(job.mParams, "UTF-8"); 
						if(mDebug)
							Log.i(TAG, String.format("post params : %s", new String(EntityUtils.toByteArray(entity), "UTF-8")));
						method.setEntity(entity);	
						request = method;
					}else{
						request = new HttpGet(URL);						
					}
					request.getParams().setBooleanParameter("http.protocol.expect-continue", false);
					request.addHeader("Cache-Control", "no-cache");
					request.addHeader("Pragma", "no-cache");
					if(proxy != null){
						request.addHeader("X-Online-Host", host);		
						request.addHeader("Accept", "*/*");
					}
					
					HttpResponse response = mDefaultHttpClient.execute(request);
					if(mDebug)
						Log.i(TAG, String.format("responed code : %d", response.getStatusLine().getStatusCode()));
					
					String responsejson = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
					// Status 200 gives what 1 even when the JSON is neither an object nor an
					// array, leaving both result fields unset; other statuses give 0, and any
					// exception -1.
					if(200 == response.getStatusLine().getStatusCode()){
						if(mDebug)
							Log.i(TAG, String.format("responed jsoncode : %s", responsejson));
						
						Object object = new JSONTokener(responsejson).nextValue();
						
						if(object.getClass().equals(JSONObject.class)){
							job.mJSONObject = (JSONObject)object;
						}else if(object.getClass().equals(JSONArray.class)){
							job.mJSONArray = (JSONArray)object;
						}
						
						msg.what = 1;
					}else{
						if(mDebug)
							Log.i(TAG, String.format("responed content : %s", responsejson));
						
						msg.what = 0;
					}
					
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				msg.obj = job;
				handler.sendMessage(msg);
			}else{
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread constructing
	 * this object, which must have one.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			JSONHttpRequestStub job = (JSONHttpRequestStub)msg.obj;
			switch (msg.what) {
			case 1:
				if(job.mListener != null)
					job.mListener.OnJSONRequestDone(job);
				break;
			default:
				if(job.mListener != null)
					job.mListener.OnJSONRequestError(job, msg.what);
				break;
			}
		}
	};
	
	@SuppressWarnings("deprecation")
	private String getProxy(){
		String proxyDomain = null;
		WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		if(manager != null && manager.isWifiEnabled()){
			 // With Wi-Fi enabled and connection info available no proxy is used; otherwise the
			 // default proxy host is returned, with ":port" appended unless the port is 80.
			 if(manager.getConnectionInfo() != null)return proxyDomain;
		}
		
		if(Proxy.getDefaultPort() > 0){
			proxyDomain = Proxy.getDefaultHost();
			if(80 != Proxy.getDefaultPort())
				proxyDomain = proxyDomain + ":" + Proxy.getDefaultPort();
		}
		return proxyDomain;
	}
}
