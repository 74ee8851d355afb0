/*
 * Translates Android key, touch and accelerometer input into integer codes for the app's native
 * side. Key and touch callbacks map the input and wrap it in a small Runnable. That Runnable is
 * queued on mMainApp.mGLView, so mMainApp.onKeyEvent and onPenEvent run when that view processes
 * its queue rather than inside the Android callback. Accelerometer readings are only stored by
 * onSensorChanged. DispatchEvent must be called repeatedly to forward the latest reading to
 * mMainApp.onAccEvent, and readings arrive only between startAcc and stopAcc.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class JNIEvent implements SensorEventListener {
	private JNIApp		mMainApp 		= null;
	private SensorManager mSensorMgr	= null;
	private Sensor mSensor = null;
	private float mAccX = 0.0f;
	private float mAccY = 0.0f;
	private float mAccZ = 0.0f;
	/**
	 * Set by onSensorChanged and cleared by DispatchEvent, so each stored reading is forwarded at
	 * most once; readings that arrive between two dispatches overwrite each other and only the
	 * last is sent.
	 */
	private boolean mRecvAccEvent = false;
	
	/**
	 * Event codes passed to the app with each key or pen event: 0 to 2 for keys, 16 to 18 for
	 * pointers.
	 */
	public final int KEYDOWN	= 0;
	public final int KEYUP		= 1;
	public final int KEYREPEAT	= 2;
	public final int PENDOWN	= 16;
	public final int PENUP		= 17;
	public final int PENMOVE	= 18;
	
	public JNIEvent(JNIApp main) {
		mMainApp = main;
		mSensorMgr = (SensorManager) mMainApp.mMainActivity.getSystemService(Context.SENSOR_SERVICE);
		// The platform returns null here when the device has no accelerometer.
		mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void startAcc() {
		// The listener registered is this object, so stopAcc must be called to end delivery;
		// SENSOR_DELAY_GAME requests a fast update rate.
		mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);	
	}
	
	public void stopAcc() {
		mSensorMgr.unregisterListener(this);
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// While no GL view exists or a dialog is shown, returning false leaves the key to
		// Android's default handling.
		if (mMainApp.mGLView == null || mMainApp.mDialog.mShowDialog)
			return false;

    	int		key;
    	
		// Maps navigation keys to negative app codes: up -1, down -2, left -3, right -4, center
		// and space both -5, back -7, menu -8; any other key returns false and is not consumed.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:		key = -1; break;
			case KeyEvent.KEYCODE_DPAD_DOWN:	key = -2; break;
			case KeyEvent.KEYCODE_DPAD_LEFT:	key = -3; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:	key = -4; break;
			case KeyEvent.KEYCODE_DPAD_CENTER:	key = -5; break;
			case KeyEvent.KEYCODE_SPACE:		key = -5; break;
			case KeyEvent.KEYCODE_BACK:			key = -7; break;
			case KeyEvent.KEYCODE_MENU:			key = -8; break;
			default:		return false;
		} 

		AddKeyEvent(KEYDOWN, key);
		
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (mMainApp.mGLView == null || mMainApp.mDialog.mShowDialog)
			return false;

    	int		key;
    	
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:		key = -1; break;
			case KeyEvent.KEYCODE_DPAD_DOWN:	key = -2; break;
			case KeyEvent.KEYCODE_DPAD_LEFT:	key = -3; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:	key = -4; break;
			case KeyEvent.KEYCODE_DPAD_CENTER:	key = -5; break;
			case KeyEvent.KEYCODE_SPACE:		key = -5; break;
			case KeyEvent.KEYCODE_BACK:			key = -7; break;
			case KeyEvent.KEYCODE_MENU:			key = -8; break;
			default:		return false;
		} 
		
		AddKeyEvent(KEYUP, key);
		
		return true;
	}

	/**
	 * Has no guard of its own, but AddKeyEvent drops the event while no GL view exists or a dialog
	 * is shown; true is still returned for every mapped key.
	 */
	public boolean onKeyLongPress(int keyCode, KeyEvent msg) {
    	int		key;
    	
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:		key = -1; break;
			case KeyEvent.KEYCODE_DPAD_DOWN:	key = -2; break;
			case KeyEvent.KEYCODE_DPAD_LEFT:	key = -3; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:	key = -4; break;
			case KeyEvent.KEYCODE_DPAD_CENTER:	key = -5; break;
			case KeyEvent.KEYCODE_SPACE:		key = -5; break;
			case KeyEvent.KEYCODE_BACK:			key = -7; break;
			case KeyEvent.KEYCODE_MENU:			key = -8; break;
			default:		return false;
		} 
		
		AddKeyEvent(KEYREPEAT, key);
		
		return true;
	}

	public boolean onTouchEvent(MotionEvent msg) {
		int	eventcode;

		// A move carries every active pointer, so each one gets a PENMOVE with its own pointer id
		// and coordinates truncated to int.
		if (MotionEvent.ACTION_MOVE == msg.getAction()) {
			for (int c = 0; c < msg.getPointerCount(); c++) {
				AddPenEvent(msg.getPointerId(c), PENMOVE, (int)msg.getX(c), (int)msg.getY(c), (int)msg.getSize(c));
			}

			return true;
		}
		
		// Down and up are reported only for the pointer at index 0, 1 or 2 that the matching
		// action constant names; any other action emits nothing but is still consumed by returning
		// true.
		switch (msg.getAction()) {
			case  MotionEvent.ACTION_DOWN:
			case  MotionEvent.ACTION_POINTER_1_DOWN:
				eventcode = PENDOWN;
				AddPenEvent(msg.getPointerId(0), eventcode, (int)msg.getX(0), (int)msg.getY(0), (int)msg.getSize(0));
				break;

			case  MotionEvent.ACTION_UP:
			case  MotionEvent.ACTION_CANCEL:
			case  MotionEvent.ACTION_POINTER_1_UP:
				eventcode = PENUP;
				AddPenEvent(msg.getPointerId(0), eventcode, (int)msg.getX(0), (int)msg.getY(0), (int)msg.getSize(0));
				break;

			// Pointers past index 2 get move events but no down/up.
			case MotionEvent.ACTION_POINTER_2_DOWN: // second pointer down
				eventcode = PENDOWN;
				AddPenEvent(msg.getPointerId(1), eventcode, (int)msg.getX(1), (int)msg.getY(1), (int)msg.getSize(1));
				break;

			case MotionEvent.ACTION_POINTER_2_UP: // second pointer up
				eventcode = PENUP;
				AddPenEvent(msg.getPointerId(1), eventcode, (int)msg.getX(1), (int)msg.getY(1), (int)msg.getSize(1));
				break;

			case MotionEvent.ACTION_POINTER_3_DOWN: // third pointer down
				eventcode = PENDOWN;
				AddPenEvent(msg.getPointerId(2), eventcode, (int)msg.getX(2), (int)msg.getY(2), (int)msg.getSize(2));
				break;
				
			case MotionEvent.ACTION_POINTER_3_UP: // third pointer up
				eventcode = PENUP;
				AddPenEvent(msg.getPointerId(2), eventcode, (int)msg.getX(2), (int)msg.getY(2), (int)msg.getSize(2));
				break;

		}
		
		return true;
	}

	private void AddKeyEvent(int event, int key) {
		// Checked here because onKeyLongPress and onTouchEvent reach this point without a guard of
		// their own.
		if (null != mMainApp.mGLView && !mMainApp.mDialog.mShowDialog)
		{
			Runnable SendEvent = new _KeyEvent(event, key);
			mMainApp.mGLView.queueEvent(SendEvent);
		}
	}
	
	private void AddPenEvent(int id, int event, int x, int y, int size) {
		if (null != mMainApp.mGLView && !mMainApp.mDialog.mShowDialog)
		{
			Runnable SendEvent = new _TouchEvent(id, event, x, y, size);
			mMainApp.mGLView.queueEvent(SendEvent);
		}
	}
	
	
	
	private class _KeyEvent implements Runnable {
		private int		mEvent 		= 0;
		private int		mKey 		= 0;
		
	    public _KeyEvent(int event, int key) {
    		mEvent = event;
    		mKey = key;
    	}

	    public void run () {
	    	mMainApp.onKeyEvent(mEvent, mKey);
    	}
    }

	private class _TouchEvent implements Runnable {
		private int		mId			= 0;
		private int		mEvent 		= 0;
		private int		mX			= 0;
		private int		mY			= 0;
		private int		mSize		= 0;
		
	    public _TouchEvent(int id, int event, int x, int y, int size) {
	    	mId = id;
    		mEvent = event;
    		mX = x;
    		mY = y;
    		mSize = size;
    	}

	    public void run () {
	    	mMainApp.onPenEvent(mId, mEvent, mX, mY, mSize);
    	}
    }

	public void DispatchEvent() {
		if (mRecvAccEvent) {
			mRecvAccEvent = false;
			// Each axis is divided by 10 and Z is negated before delivery, so a reading of (9.8,
			// 0, -9.8) arrives as (0.98, 0, 0.98).
			mMainApp.onAccEvent(mAccX / 10.0, mAccY / 10.0, -mAccZ / 10.0);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// For an accelerometer event, values 0, 1 and 2 hold the X, Y and Z acceleration.
		mAccX = event.values[0];
		mAccY = event.values[1];
		mAccZ = event.values[2];
		mRecvAccEvent = true;		
	}
}
