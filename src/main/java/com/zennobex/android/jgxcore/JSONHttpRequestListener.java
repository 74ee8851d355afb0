package com.zennobex.android.jgxcore;

/**
 * Receives a JSONHttpRequest's result on the thread that created the request object.
 */
public interface JSONHttpRequestListener {
	public void OnJSONRequestDone(JSONHttpRequestStub request);
	public void OnJSONRequestError(JSONHttpRequestStub request, int error);
	public void OnJSONRequestCancel(JSONHttpRequestStub request);
}
