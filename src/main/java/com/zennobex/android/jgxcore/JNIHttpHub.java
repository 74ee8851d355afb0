/*
 * Queues HTTP requests as JNIHttpStub objects and delivers their results on whichever thread calls
 * Update. request puts each stub either on the async list, served by the worker threads made in
 * initThread, or on the sync list, served by one dedicated thread. Every worker also receives the
 * shared iNotifyList. Update drains that list and calls each stub's listener according to its
 * status. Requests made from native code use the internal JNICommHttpListener, which forwards each
 * callback to a native method with the stub's iJNIPrivate handle.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;

import java.util.Hashtable;
import java.util.Vector;

public class JNIHttpHub {
	private JNIApp							mMainApp				= null;
	/**
	 * Each request list is locked on itself when touched here and is handed to the worker threads
	 * in initThread.
	 */
	private Vector<JNIHttpStub>				iSyncRequestList		= new Vector<JNIHttpStub>();
	private Vector<JNIHttpStub>				iAsyncRequestList		= new Vector<JNIHttpStub>();
	private Vector<JNIHttpStub>				iNotifyList				= new Vector<JNIHttpStub>();
	private Vector<JNIHttpThread> 			iAsyncThreads		    = new Vector<JNIHttpThread>();
	private JNIHttpThread					iSyncThread				= null;
	private JNICommHttpListener				iCommListener			= new JNICommHttpListener();
	private String							sProxy					= null;
	
	public Hashtable<String, String>		htHostTable				= new Hashtable<String, String>();
	public int								wmlCount				= 0;
	public String							sPathProxy				= null;

	public JNIHttpHub(JNIApp main) {
		mMainApp = main;
	}
	
	public void setProxy(String proxy) {
		sProxy = proxy;
	}	
	
	public String getProxy() {
		// An explicitly set non-empty proxy always takes precedence over the system settings.
		if (sProxy != null && sProxy.length() > 0) {
			return sProxy;
		}

		WifiManager wifiManager = (WifiManager) mMainApp.mMainActivity.getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi enabled and a nonzero IP address assigned, no proxy is used and null is
		// returned.
		if (wifiManager != null && wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null
				&& wifiManager.getConnectionInfo().getIpAddress() != 0) {
			return null;
		}

		String host = null;
		int port = Proxy.getDefaultPort();
		// A port of zero or less means no system proxy, so host stays null; otherwise the port is
		// appended unless it is 80, giving for example host:8080.
		if (port > 0) {
			host = Proxy.getDefaultHost();
			if (80 != port) {
				host += ":" + port;
			}
		}

		return host;
	}


	public void initThread(int threads) {
		int		i;

		// request only queues stubs, so nothing is served until initThread has created the
		// workers.
		for (i = 0; i < threads; i++) {
			JNIHttpThread t = new JNIHttpThread(this, iAsyncRequestList, iNotifyList);
			t.Start();
			iAsyncThreads.addElement(t);
		}

		iSyncThread = new JNIHttpThread(this, iSyncRequestList, iNotifyList);
		iSyncThread.Start();	
	}

	public void freeThreads() {
		int		i, count;
		
		count = iAsyncThreads.size();
		for (i = 0; i < count; i++) {
			iAsyncThreads.elementAt(i).Stop();
		}

		if (null != iSyncThread) {
			iSyncThread.Stop();
		}
		
		// Clearing the lists after stopping the threads discards queued and pending-notification
		// stubs without calling their listeners.
		iSyncThread = null;
		iSyncRequestList.removeAllElements();
		iAsyncRequestList.removeAllElements();
		iNotifyList.removeAllElements();
		iAsyncThreads.removeAllElements();
	}
	
	public JNIHttpStub request(String url, JNIHttpListener listener, long iDate, boolean bIsAsync, int iLevel) {
		JNIHttpStub		stub;
		
		
		stub = new JNIHttpStub();
		
		stub.setURL(url);
		stub.setDate(iDate);
		stub.setListener(listener);
		stub.setPriority(iLevel);
		
		if (bIsAsync) {
			synchronized (iAsyncRequestList) {
				iAsyncRequestList.addElement(stub);
			}
		}
		else {
			synchronized (iSyncRequestList) {
				iSyncRequestList.addElement(stub);
			}
		}
		
		return stub;
	}

	/**
	 * Entry used from native code: a nonzero bIsAsync selects the async list, the date is always 0
	 * and iReserved is not used.
	 */
	public Object request(String url, long iJNIPrivate, int bIsAsync, int iLevel, int iReserved) {
		JNIHttpStub		stub;
		
		
		stub = new JNIHttpStub();
		stub.setURL(url);
		stub.setDate(0);
		stub.setListener(iCommListener);
		stub.iJNIPrivate = iJNIPrivate;
		stub.setPriority(iLevel);
		
		if (0 != bIsAsync) {
			synchronized (iAsyncRequestList) {
				iAsyncRequestList.addElement(stub);
			}
		}
		else {
			synchronized (iSyncRequestList) {
				iSyncRequestList.addElement(stub);
			}
		}
		
		return stub;
	}

	private class JNICommHttpListener implements JNIHttpListener {
		public JNICommHttpListener() {
			
		}
		
		public int OnHttpOpen (JNIHttpStub stub) {
			// A zero handle means there is no native object to notify, so the callback is skipped.
			if (0 != stub.iJNIPrivate)
				nativeHttpStubOpen(stub.iJNIPrivate);
			
			return 0;
		}

		public int OnHttpDone (JNIHttpStub stub) {
			if (0 != stub.iJNIPrivate) {
				nativeHttpStubDone(stub.iJNIPrivate);
			}
			
			return 0;
		}
		
		public int OnHttpError (JNIHttpStub stub) {
			if (0 != stub.iJNIPrivate) {
				nativeHttpStubError(stub.iJNIPrivate);
			}
			
			return 0;
		}

		public int OnHttpCancel (JNIHttpStub stub) {
			if (0 != stub.iJNIPrivate) {
				nativeHttpStubCancel(stub.iJNIPrivate);
			}
			
			return 0;
		}
	}
	

	public void Reset() {
		int		i;
		
		// Every queued stub gets OnHttpCancel before the list is emptied, all while holding the
		// list lock.
		synchronized (iSyncRequestList) {
			for (i = 0; i < iSyncRequestList.size(); i++) {
				JNIHttpStub stub = iSyncRequestList.elementAt(i);
				if (null != stub.getListener()) {
					stub.getListener().OnHttpCancel(stub);
				}
			}

			iSyncRequestList.removeAllElements();
		}
		
		synchronized (iAsyncRequestList) {
			for (i = 0; i < iAsyncRequestList.size(); i++) {
				JNIHttpStub stub = iAsyncRequestList.elementAt(i);
				if (null != stub.getListener()) {
					stub.getListener().OnHttpCancel(stub);
				}
			}

			iAsyncRequestList.removeAllElements();
		}

		// Queued work is already cleared before each worker's cancel is called.
		for (i = 0; i < iAsyncThreads.size(); i++) {
			iAsyncThreads.elementAt(i).cancel();
		}
		
		iSyncThread.cancel();
	}

	public void Update() {
		int				i, count;


		synchronized (iNotifyList) {

			count = iNotifyList.size();
			// The lock is held for the whole pass, including the listener calls, and the list is
			// emptied at the end under the same lock.
			for (i = 0; i < count; i++) {
				JNIHttpStub stub = iNotifyList.elementAt(i);

				if (null != stub) {
					// A listener exception is swallowed so the remaining stubs are still
					// dispatched and this stub is still marked notified; statuses outside the four
					// cases get no callback.
					try {
						int status = stub.getStatus();
						switch (status) {
							case JNIHttpStub.JNIHTTP_READY: // open
								if (null != stub.getListener()) {
									stub.getListener().OnHttpOpen(stub);
								}
								break;

							case JNIHttpStub.JGMSHTTP_DONE: // done
								if (null != stub.getListener()) {
									stub.getListener().OnHttpDone(stub);
								}
								break;

							case JNIHttpStub.JGMSHTTP_ERROR: // error
								if (null != stub.getListener()) {
									stub.getListener().OnHttpError(stub);
								}
								break;

							case JNIHttpStub.JGMSHTTP_USERCANCELED: // cancel
								if (null != stub.getListener()) {
									stub.getListener().OnHttpCancel(stub);
								}
								break;
						}
					}
					catch (Exception e) {
						
					}
					
					if (stub != null)
						stub.setNotified(1);
				}
			}

			iNotifyList.removeAllElements();
		}
	}


	/**
	 * Implemented natively; each receives the iJNIPrivate handle of a stub created by the
	 * native-facing request.
	 */
	public native void nativeHttpStubOpen(long param);
	public native void nativeHttpStubDone(long param);
	public native void nativeHttpStubError(long param);
	public native void nativeHttpStubCancel(long param);
}
