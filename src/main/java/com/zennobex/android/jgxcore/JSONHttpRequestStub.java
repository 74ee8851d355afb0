package com.zennobex.android.jgxcore;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One JSON request and its answer: an object or an array, whichever the server sent.
 */
public class JSONHttpRequestStub {
	public String mURL = null;
	public List<NameValuePair> mParams = null;
	public JSONHttpRequestListener mListener = null;
	public Object mUserData = null;
	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
}
