/*
 * A worker that loops until stopped, each pass taking the highest-priority stub from a shared
 * request vector, performing it with HttpURLConnection, and posting it to a shared result vector.
 * Both vectors are shared with other threads and locked on themselves. A successful request is
 * posted twice: once after its headers are set and before it connects, and once at the end with
 * its final status. Each post blocks until the receiving side marks the stub notified or the
 * worker is stopped. Stop sets iDone, which ends both the main loop and any pending wait, and
 * disconnects the open connection.
 */
package com.zennobex.android.jgxcore;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class JNIHttpThread implements Runnable
{
	/**
	 * Shared by all instances; turns on logging of response codes and error messages.
	 */
	public static boolean mDebug = false;
	private final String TAG = "JNIHttp";
	private JNIHttpHub mHttpHub;
	private Vector<JNIHttpStub> vRequestList;
	private Vector<JNIHttpStub> vResultList;
	private Thread oThread;
	private HttpURLConnection oConnection;
	private JNIHttpStub oCurStub;
	/**
	 * Set to 1 by Stop; read by run and AddNotifyList on the worker thread.
	 */
	private volatile int iDone;
	
	public JNIHttpThread( JNIHttpHub host, Vector<JNIHttpStub> requestList, Vector<JNIHttpStub> resultList )
	{
		mHttpHub  		= null;
		vRequestList= null;
		vResultList	= null;
		oThread		= null;
		oConnection	= null;
		oCurStub	= null;
		iDone		= 0;
		
		mHttpHub 		= host;
		vRequestList	= requestList;
		vResultList		= resultList;
		// Created here but started only by Start.
		oThread			= new Thread( this );
	}
	
	public void Start()
	{
		// A live thread has its current stub cancelled and is stopped and waited for before a
		// new thread starts on this same object, so that the two never share its fields.
		if( oThread.isAlive()==false ) {
			oThread.start();
		} else {
			cancel();
			Stop();
			try { oThread.join(); } catch( InterruptedException e ) { }
			iDone = 0;
			oThread = new Thread( this );
			oThread.start();
		}
	}
	
	/**
	 * Does not wait for the thread; disconnecting makes a blocked connect or read fail so
	 * DoRequest returns.
	 */
	public void Stop()
	{
		iDone = 1;
		try { 
			if( oConnection!=null )
				oConnection.disconnect();
		} catch( Exception e ) {
		}
	}
	
	/**
	 * Notifies the listener first, then marks the stub cancelled; DoRequest checks IsCancelled
	 * before connecting, before reading and between chunks, and stops by throwing.
	 */
	public void cancel() {
		
		if(oCurStub!=null){
			if (oCurStub.getListener()!=null)
				oCurStub.getListener().OnHttpCancel(oCurStub);
			oCurStub.cancel();
		}
	}
	public void run()
	{
		try {
		while( 1 != iDone ) {
			// Ties go to the earliest stub, because the test is strictly greater: priorities [0,
			// 2, 2] pick index 1. Since prio starts at -1, only stubs with priority 0 or higher
			// are picked.
			synchronized( vRequestList ) {
				// Cleared on every pass so isBusy and getInfo report an idle worker.
				oCurStub = null;
				int i=0, icount = vRequestList.size();
				int index = -1;
				int prio  = -1;
				
				for( i=0; i<icount; i++ ) {
					JNIHttpStub stub = vRequestList.elementAt( i );
					if( stub.getPriority()>prio ) {
						index = i;
						prio  = stub.getPriority();
						oCurStub = stub;
					}
				}
				if( oCurStub!=null )
					vRequestList.removeElementAt( index );
			}

			try {		
				if( oCurStub != null ) {
					// retry up to 3 times while the request asks for it
					int iRetry = 0;
					int iRet;
					// DoRequest returns 1 only for the retry case on a wml content type, so the
					// request runs at most three times, 200 ms apart.
					do {
						iRet = DoRequest( oCurStub );
						iRetry++;
						Thread.sleep(200);
					} while( iRet==1 && iRetry<3 );
				}
				
				// Idle polling interval when no request was found.
				Thread.sleep(200);
			
			} catch( InterruptedException ie ) {
			}
		}
		} catch (Exception e) {
		}
	}

	private int DoRequest( JNIHttpStub stub ) {
		
		int iRet=0;
		String s;
		InputStream is=null;
		OutputStream os=null;
		ByteArrayOutputStream baos=null;
		
		try {
			String sURL = stub.getURL(); 
			int indexOf,indexOf2;
			
			// When a path proxy is set and a given domain appears in the host part of the URL, the
			// host is replaced by sPathProxy and the path after it is kept.
			if( mHttpHub.sPathProxy!=null && mHttpHub.sPathProxy.length()>0 ){
				indexOf = sURL.indexOf("/",7);
				indexOf2 = sURL.indexOf( "gamevendor.example" );
				if( indexOf < 0 )
					indexOf = sURL.length();
				if( indexOf2 > 0 && indexOf2 < indexOf ){
					indexOf2 = sURL.indexOf(".",7);
					if( indexOf2 >= 0 ){
						sURL = "http://" + mHttpHub.sPathProxy+sURL.substring(indexOf);
					}
				}
			}
			
			indexOf = sURL.indexOf("/",7);
			if( indexOf<0 ) indexOf = sURL.length();

			String sHost=sURL.substring( 7, indexOf );	//http://xxxxxxxx/
			
			String pserver = mHttpHub.getProxy();
			// With a gateway proxy the request goes to the proxy with the original path, and the
			// real host is sent in X-Online-Host.
			if( pserver!=null && pserver.length()>0 ) sURL = "http://" + pserver + sURL.substring(indexOf);
			
			// A host without a dot fails before any connection and ends as an error.
			if( sHost.indexOf(".")<0 ) throw new Exception("Error of host!");
			if( stub.IsCancelled() )   throw new Exception("User cancel!");
			// open connection 
			oConnection = (HttpURLConnection)(new URL(sURL)).openConnection();

			// setup connection 
			stub.setConnection(oConnection);
			
			oConnection.setDoInput(true);
			oConnection.setUseCaches(false);
			if( pserver!=null && pserver.length()>0 ) {
				oConnection.setRequestProperty("X-Online-Host",sHost);
				oConnection.setRequestProperty("Accept","*/*");				
			}
			oConnection.setRequestProperty("Content-type", "application/octet-stream");
			oConnection.setRequestProperty("Cache-Control", "no-cache");
			oConnection.setRequestProperty("Pragma", "no-cache");
			oConnection.setRequestProperty("Accept-Encoding", "gzip");
			// First post, before connect, so the receiving side can still add request headers; the
			// worker blocks here until notified.
			AddNotifyList( stub );
			
			oConnection.setRequestMethod( stub.getMethod() );
			if( stub.getMethod().equals(JNIHttpStub.JNIHTTP_POST) )
				oConnection.setDoOutput( true );
			if(stub.getDate()>0){
				// The connection writes it as an HTTP date in GMT.
				oConnection.setIfModifiedSince(stub.getDate());
			}
			
			if( stub.IsCancelled() ) throw new Exception( "User cancel!" );
			oConnection.connect();


			// A body is written only when it is non-empty.
			if( stub.getRequestContent()!=null && stub.getRequestContent().length>0 )
			{
				os = oConnection.getOutputStream();
				os.write( stub.getRequestContent() );
				os.close();
				os = null;
			}

			// respond
			int	iStatusCode = oConnection.getResponseCode();
			stub.setStatusCode( iStatusCode );
			stub.setStatusMsg( oConnection.getResponseMessage() );
			if( mDebug )
				Log.i( TAG, String.format( "responed code : %d", iStatusCode ) );
			
		    String contentType = oConnection.getContentType();
			// A status of 300 or more leaves the content null, but the stub still ends as done.
			if( iStatusCode>=300 ) {
				stub.setRespondContent( null );
				is = null;
			} else {
				// check whether the content-type can be supported!
				if( contentType!=null ) {
					s = contentType.toLowerCase();
					int npos = s.indexOf("wmlc");
					if( npos>=0 ) {
						mHttpHub.wmlCount++;
						iRet = 1;
						throw new Exception( "CMCC-WAP?" );
					}
					npos = s.indexOf("wml");
					if( npos>=0 )
						if( mHttpHub.wmlCount==0 ) {
							mHttpHub.wmlCount++;
							iRet = 1;
							throw new Exception( "CMCC-WAP?" );
						}
				}

				if( stub.IsCancelled() ) throw new Exception( "User cancel!" );
				is = oConnection.getInputStream();
				
				byte [] aTemp = new byte[512];
				baos = new ByteArrayOutputStream();
				int iLen = 0;
				
				// Reads the whole body in 512-byte chunks, checking for cancellation between them.
				while( -1!=(iLen = is.read(aTemp)) ) {
					if( stub.IsCancelled() ) throw new Exception( "User cancel!" );
					baos.write( aTemp, 0, iLen );
				}
				
			    // is gzip
			    String encoding = oConnection.getContentEncoding();
				// A gzip encoding is decompressed; any other non-empty encoding is copied
				// unchanged through the same second read loop.
				if (encoding != null && !encoding.equals("") ){
					InputStream zis = new ByteArrayInputStream(baos.toByteArray());
					if (encoding.toLowerCase().indexOf("gzip") > -1) {
						zis = new GZIPInputStream(new ByteArrayInputStream(baos
								.toByteArray()));
					}
					ByteArrayOutputStream decoded = new ByteArrayOutputStream();
					iLen = 0;
					while( -1 != (iLen=zis.read( aTemp )) ) {
						decoded.write( aTemp, 0, iLen );
					}
					stub.setRespondContent( decoded.toByteArray() );
					zis.close();
					zis = null;
				}else {
					stub.setRespondContent( baos.toByteArray() );
				}

				baos.close();
				baos=null;
				
				// Saves the response Date as the stub's date, so a reused stub sends it as
				// If-Modified-Since; a missing Date gives 0, which skips that header.
				stub.setDate(oConnection.getDate());
			}
			
			// An error status set earlier is kept, and a cancelled stub keeps its cancelled
			// status.
			if(stub.getStatus()!=JNIHttpStub.JGMSHTTP_ERROR )
				stub.setStatus( JNIHttpStub.JGMSHTTP_DONE );
			AddNotifyList( stub );	
			
		} catch( Exception e ) {
			// Only a failure that is not a retry posts the stub as an error.
			if( 0 == iRet ) {
				try {
					stub.setStatus( JNIHttpStub.JGMSHTTP_ERROR );
					AddNotifyList( stub );
				} catch( Exception e2 ) {
					e2.printStackTrace();
				}
				if( mDebug )
					Log.i( TAG, String.format( "error : %s", e.getMessage() ) );
			}
		} finally {
			// clear memory
			try {
				// Detaching the connection makes later addRequestHeader and getRespondHeader calls
				// on this stub return early.
				stub.setConnection(null);
				if( os!=null ) os.close(); os=null;
				if( is!=null ) is.close(); is=null;
				if( baos!=null ) baos.close(); baos=null;
				if( oConnection!=null ) {
					oConnection.disconnect();
					oConnection=null;
				}
			} catch( Exception e2 ) {
			}
		}
		
		return iRet;
	}

	// utility
	private void AddNotifyList( JNIHttpStub stub )
	throws InterruptedException {

		// Nothing is posted once stopping. The flag is reset before the stub is queued so an
		// earlier notification is not mistaken for this one; then the thread polls every 100 ms.
		if( 1 == iDone ) return;
		stub.setNotified(0);
		synchronized( vResultList ) {
			vResultList.addElement( stub );
		}
		while( 0 == stub.getNotified() && 0==iDone ) {
			Thread.sleep(100);
		}		
	}
	
	public int isBusy() { 
		if( null != oCurStub )
			return 1;
		else
			return 0;
	}
	
	/**
	 * Reads oCurStub once into a local, since the worker thread may clear it between the null test
	 * and the call.
	 */
	public String getInfo() { 
		String sURL="";
		JNIHttpStub cur = oCurStub;
		
		if( cur!=null ) sURL = cur.getURL(); else sURL="Free";
		return sURL;
	}
	
}
