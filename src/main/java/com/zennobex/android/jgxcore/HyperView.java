/*
 * GL surface view that is its own renderer and drives the JNIApp game loop. Each frame calls
 * update, skipped while an orientation change is pending, then draw, then sleeps so frames end at
 * least mSleep ms apart. On a surface change it initialises the app for the new size and resumes
 * EGL; after the first init, and when no files are being extracted, a loading dialog is shown and
 * dismissed around that resume through a handler. Touch events go straight to the app.
 */
package com.zennobex.android.jgxcore;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HyperView extends MyGLSurfaceView implements MyGLSurfaceView.Renderer {
	private JNIApp	 mMainApp		= null;
	/**
	 * Set by onOrientationChanged and cleared in onSurfaceChanged; while true frames are drawn
	 * without updating.
	 */
	private boolean  bWaitingRotateDone = false;
	private long	 mTimer=0, mNeedSleep=0;
	/**
	 * Frame interval in ms; 33 gives roughly 30 frames a second.
	 */
	private int		 mSleep=33;
	/**
	 * Created with the no-argument Handler constructor, so messages from the GL thread are handled
	 * on the thread that built the view: 1 shows the loading dialog, 2 dismisses it.
	 */
	private Handler  mOnResume = new Handler() {
		public void handleMessage(Message msg) { 
			switch( msg.what )
			{
				case 1:
					mMainApp.mDialog.showProgressDialog( mMainApp.getString("LoadingGame", "Loading game, please wait..."), -1, null);
					break;
				case 2:
					mMainApp.mDialog.dimissProgressDialog();
					break;
			}
		}
	};
	
    public HyperView(JNIApp main) {
    	super(main.mMainActivity);
    	mMainApp = main;
        setRenderer(this);
        setFocusable(true);
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
		return mMainApp.onTouchEvent( event );
    }
    
    public void onDrawFrame(GL10 gl) {
        if( !bWaitingRotateDone )
        	mMainApp.update();
        mMainApp.draw();
        
	    // mTimer is the end of the previous frame, so update and draw time count toward the
	    // interval; with mTimer 1000, mSleep 33 and now 1020 the frame sleeps 13 ms, and at 1033
	    // or later it does not sleep.
	    mNeedSleep = mTimer + mSleep - System.currentTimeMillis();
	    if ( 0 < mNeedSleep ) try { Thread.sleep(mNeedSleep); } catch ( InterruptedException e ) {}
	    mTimer = System.currentTimeMillis();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	// Read before initApp, so the dialog appears only when the app was already initialised,
    	// not on the first surface.
    	boolean bInited = mMainApp.bInited;
        mMainApp.initApp(width, height);
        if( bInited && !mMainApp.bExtractingFiles )
			mOnResume.sendEmptyMessage(1);
		mMainApp.onEGLResume();
        if( bInited && !mMainApp.bExtractingFiles )
			mOnResume.sendEmptyMessage(2);
        bWaitingRotateDone = false;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	mTimer = System.currentTimeMillis();
    }
    
	public void onSurfaceDestroyed(GL10 gl) {
		mMainApp.onEGLPause();
    }
    
    public void onOrientationChanged() {
        bWaitingRotateDone = true;
    }
    /**
     * Negative speeds clamp to 0, which turns off the sleep in onDrawFrame.
     */
    public void setUpdateSpeed( int speed ) { mSleep = Math.max(0, speed); }
}
