/*
 * Hands each lifecycle, window-focus, activity-result, dialog and key callback to the shared
 * JNIApp, after the Activity's own handling where it calls super.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The game's activity: it hands every lifecycle, dialog, result and key event to JNIApp.
 * Subclasses may set properties on mMainApp before calling super.onCreate.
 */
public class SimpleActivity extends Activity {
	/**
	 * The field is set before onCreate runs, so a subclass can set properties on it first. Every
	 * SimpleActivity gets the same instance.
	 */
	protected JNIApp mMainApp = JNIApp.sharedInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the activity's base state is ready when JNIApp gets it.
		mMainApp.onCreate(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mMainApp.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMainApp.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMainApp.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mMainApp.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMainApp.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mMainApp.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mMainApp.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// super is not called, so whatever JNIApp returns, including null, is the dialog for this
		// id.
		return mMainApp.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		mMainApp.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// JNIApp sees the key first. If it returns true, the || short-circuit skips Activity's
		// default, so a back press that JNIApp handles does not reach Activity's own back
		// handling.
		return mMainApp.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mMainApp.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return mMainApp.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
	}
}
