/*
 * Holds one HTTP request as it passes between the worker thread that performs it and the code that
 * receives it: the URL, method, body and If-Modified-Since time, the live connection while one is
 * attached, the response, and a status. The status starts at JNIHTTP_READY and moves to done or
 * error, except that after cancel() it stays cancelled, because setStatus ignores every later
 * change. Request and response headers can be reached only while a connection is attached.
 */
package com.zennobex.android.jgxcore;

import java.net.HttpURLConnection;

public class JNIHttpStub
{
	/**
	 * Values kept in iStatus; JGMSHTTP_USERCANCELED is final once set.
	 */
	public static final int JNIHTTP_READY		=0;
	public static final int JGMSHTTP_DONE		=1;
	public static final int JGMSHTTP_ERROR		=2;
	public static final int JGMSHTTP_USERCANCELED = 3;
	
	public static final String JNIHTTP_GET  = "GET";
	public static final String JNIHTTP_POST = "POST";

	private String			sURL;
	private String			iMethod;
	private long			iDate;			// if-modified-since
	private byte [] 		aSendData;		// post data
	private byte []			aRecvData;		// respond data
	private JNIHttpListener oListener;
	private HttpURLConnection oHttpConnection;
	private int				iStatusCode;
	private String 			sStatusMsg;
	/**
	 * Volatile because the worker thread polls it in a sleep loop until the receiving side sets it
	 * to a non-zero value.
	 */
	private volatile int 	iNotified;
	private boolean			sktPost;		// is socket post request?
	public long				iJNIPrivate;

	public int				iPriority;
	
	private int				iStatus;

	public int getPriority() { return iPriority; }
	public void setPriority( int iPrior ) { iPriority = iPrior; }

	public boolean isSocketPost() { return sktPost; }
	public void setSocketPost( boolean flag ) { sktPost = flag; }
	
	/**
	 * Besides marking the stub cancelled, this clears iJNIPrivate, and after it setStatus can no
	 * longer change the status.
	 */
	public void cancel() { iStatus=JGMSHTTP_USERCANCELED; iJNIPrivate=0; }
	public boolean IsCancelled() { return (iStatus==JGMSHTTP_USERCANCELED); }
	// get & set
	public String getURL() { return sURL; }
	public void setURL( String s ) { sURL = s ;}

	public String getMethod() { return iMethod; }
	/**
	 * Upper-casing lets "post" match JNIHTTP_POST in the worker's equals test; a null argument
	 * throws.
	 */
	public void setMethod( String s ) {iMethod=s.toUpperCase(); }

	public long getDate() { return iDate;	}
	public void setDate( long i ) { iDate=i; }

	/**
	 * Takes effect only while a connection is attached. The worker attaches one and posts the stub
	 * before it connects, so that is the window for adding headers; failures such as a header set
	 * after connecting are ignored.
	 */
	public void addRequestHeader( String sName, String sValue ) {
		if( oHttpConnection==null ) return; 
		try {
			oHttpConnection.setRequestProperty(sName,sValue); 
		} catch( Exception e ) {
		}
	}

	/**
	 * Returns null when no connection is attached or the lookup throws.
	 */
	public String getRespondHeader( String sName ) {
		String ret = null;
		
		if( oHttpConnection==null ) return ret; 
		try {
			ret = oHttpConnection.getHeaderField( sName );
		} catch( Exception e ) {
			ret = null;
		}
		return ret;
	}
	
	public byte[] getRequestContent() { return aSendData; }
	public void setRequestContent( byte[] data ) { aSendData=data; }

	public int getStatusCode() { return iStatusCode; } 
	public void setStatusCode( int i ) { iStatusCode=i; }
	
	public String getStatusMsg() { return sStatusMsg; }
	public void setStatusMsg( String s ) { sStatusMsg = s; }
	
	public byte[] getRespondContent() { return aRecvData; }
	public void setRespondContent( byte[] data ) { aRecvData = data; }
	
	public JNIHttpListener getListener() { return oListener; }
	public void setListener( JNIHttpListener l ) { oListener = l; }
	
	public int getNotified() { return iNotified; }
	public void setNotified( int i ) { iNotified=i; }

	public HttpURLConnection getConnection() { return oHttpConnection; }
	public void setConnection( HttpURLConnection con ) { oHttpConnection=con; }
	
	public int getStatus() { return iStatus; }
	/**
	 * A cancelled stub keeps its cancelled status, so the worker's later done or error status
	 * cannot overwrite it.
	 */
	public void setStatus( int iSt )
	{
		if( iStatus!=JGMSHTTP_USERCANCELED )
			iStatus = iSt;
	}
	
	/**
	 * Defaults: GET, priority 0, no date, not a socket post, status ready.
	 */
	public JNIHttpStub()
	{
		iMethod  =JNIHTTP_GET;
		iJNIPrivate = 0;
		iNotified= 0;
		iDate	 = 0;
		sURL 	 = null;
		oListener= null;
		oHttpConnection=null;
		iPriority=0;
		sktPost=false;
		iStatus	 = JNIHTTP_READY;
	}
}
