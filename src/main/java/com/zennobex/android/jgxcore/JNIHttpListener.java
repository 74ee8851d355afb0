package com.zennobex.android.jgxcore;

/**
 * Receives a JNIHttpStub's status changes. JNIHttpHub.Update calls these on the updating thread.
 */
public interface JNIHttpListener {
	public int OnHttpOpen(JNIHttpStub stub);
	public int OnHttpDone(JNIHttpStub stub);
	public int OnHttpError(JNIHttpStub stub);
	public int OnHttpCancel(JNIHttpStub stub);
}
