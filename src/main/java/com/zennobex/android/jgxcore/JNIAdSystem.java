/*
 * Posts ad commands as Handler messages to AdHandler: initAd sends 3, freeAd 4, hideAd -1,
 * setAdType 2 with the type in arg1, and showAd sends the ad type itself as the message code.
 * AdHandler is built with the no-argument Handler constructor in JNIAdSystem's constructor, so
 * messages are handled on the looper of the thread that created this object.
 */
package com.zennobex.android.jgxcore;

import android.os.Handler;
import android.os.Message;

public class JNIAdSystem {

    private JNIApp mMainApp = null;

    private AdHandler   mAdHandler        = null;

    public class AdHandler extends Handler {
	// ad show variable
	private boolean  mShowAd              = false;
	private int      mAdType              = 0;
	private int      mAdPos               = 0;
	// ad type
	private final int   ADTYPE_ADMOB      = 1;

	private void showAD( int adtype ) {
	}
	private void hideAd() {
	}
	private void setType(int type) {
	}
	@Override  
	    public void handleMessage(Message msg)  
	{  
	}  
    }

    public JNIAdSystem(JNIApp main) {
	mMainApp = main;
	// Must run on a thread with a Looper, as Handler's no-argument constructor requires.
	mAdHandler = new AdHandler( );	
    }

    /** initialize ad **/
    public void initAd( ) {
	mAdHandler.sendEmptyMessage( 3 );
    }

    /** free ad resource **/
    public void freeAd( ) {
	mAdHandler.sendEmptyMessage( 4 );
    }

    /** show ad view **/
    public void showAd( int adtype ) {
	// The ad type is the message code, so it shares one code space with the commands above.
	mAdHandler.sendEmptyMessage( adtype );
    }

    /** hide ad view **/
    public void hideAd( ) {
	mAdHandler.sendEmptyMessage( -1 );
    }
    
    /** set ad type **/
    public void setAdType( int type ) {
	Message msg = new Message();
	msg.what = 2;
	// The type travels in arg1, under code 2.
	msg.arg1 = type;
	
	mAdHandler.sendMessage( msg );
    }
}
