/*
 * Runs an in-game payment flow, then tracks each resulting order until the server reports a final
 * status. payPurchase fills mCurOrder and posts handler message 0, so show() adds a WebView and
 * asks the server for an order id. Once the JSON reply carries payId and time, doWebServcie posts
 * a signed form to the payment page, and dismiss() stores the order and starts a status query for
 * it. update() hands queued results to native code through nativeOnPurchaseDone and, once every
 * mRequestInterval milliseconds, batches status queries for unfinished orders. Orders live in
 * mOrderList, which is saved to and loaded from a file in the app's files directory, and an order
 * leaves it only when finishPurchase's confirmation request succeeds.
 */
package com.zennobex.android.jgxcore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KZPurchase {

	/**
	 * Default endpoints; initPurchase replaces each one whose app property is present.
	 */
	private String mRequestOrderURL = "http://pay.example/pay/getPayid";
	private String mGetOrdersStatusURL = "http://pay.example/pay/queryOrdersStatus";
	private String mConfirmOrderURL = "http://pay.example/pay/payComplete";
	private String mWebServiceURL = "http://passport.example/m/pay.do?m=toPay";
	/**
	 * Appended last to the string that doWebServcie hashes into the sign parameter; the
	 * KZPURCHASE_KEY property overrides it.
	 */
	private String mKey = "SIGN_KEY_PLACEHOLDER";
	
	/**
	 * UI texts, filled in the constructor from app properties, with built-in fallbacks when a
	 * property is null.
	 */
	private String mSTR_Connecting = null;
	private String mSTR_NetworkError = null;
	private String mSTR_OK = null;
	private String mSTR_Retry = null;
	private String mSTR_Cancel = null;
	private String mSTR_CancelComfirm = null;
	
	private JNIApp mMainApp = null;
	
	JSONHttpRequest mJSONHttpRequest = null;
	
	/**
	 * Static, so all instances share it; it gates result delivery in update() and queueing in the
	 * status listener, but not the periodic polling.
	 */
	private static boolean mStarted = false;
	/**
	 * Milliseconds between batched status polls in update(); startPurchase converts from seconds,
	 * e.g. 30 becomes 30000.
	 */
	private int mRequestInterval = 20000;
	/**
	 * Poll budget copied into each order's mRequestCount; the batch query in requestOrderInfo()
	 * spends one per order per poll.
	 */
	private int mTryRequestCount = 10;
	
	// purchase ui
	private final int STATE_READY = 0;
	/**
	 * mState tells retry() which step to redo: requesting the order id or posting the payment
	 * page.
	 */
	private final int STATE_REQUESTORDER = 1;
	private final int STATE_WEBBROWSER = 2;
	
	/**
	 * DIALOG_FIRST and DIALOG_LAST share values with DIALOG_RETRY and DIALOG_CANCEL, so showDialog
	 * only ever sees the ids 1 and 2.
	 */
	public final int DIALOG_FIRST = 1;
	public final int DIALOG_RETRY = 1;
	public final int DIALOG_CANCEL = 2;
	public final int DIALOG_LAST = 2;
	
	private int mState = STATE_READY;
	private WebView mWebView = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Stays true when the user cancels the spinner, because onCancel does not call
	 * hideProgressDialog; the cancel dialog's negative button uses it to put the spinner back.
	 */
	private boolean mShowProgressDialog = false;
	/**
	 * True between show() and dismiss(); onKeyDown and onKeyUp consume the back key only while it
	 * is set.
	 */
	private boolean mShowPurchaseUI = false;
	
	/**
	 * Reply to the order-id request; doWebServcie reads payId and time from it, so a retry in
	 * STATE_WEBBROWSER reuses the same reply.
	 */
	private JSONObject mOrderRespondJSON = null;
	/**
	 * Set on a back key down seen while the UI is up, so onKeyUp dismisses only for a press that
	 * started here.
	 */
	private boolean mBackPressed = false;
	/**
	 * Static, so all instances share it; payPurchase replaces it, and dismiss() and doRequestOrder
	 * dereference it, so payPurchase must run first.
	 */
	private static OrderInfo mCurOrder = null;
	/**
	 * Handle of the pending order-id request; the listener compares against it so replies to
	 * cancelled or replaced requests are ignored.
	 */
	private JSONHttpRequestStub mRequestOrder = null;
	
	/**
	 * Exposed to page script under the name purchase; success, failure and close all post message
	 * 1, so each one only dismisses the page on the handler's thread and leaves the real outcome
	 * to the status poll.
	 */
	private Object mJSInterface = new Object() {
		@JavascriptInterface
		public void onSuccess() {
			mHandler.sendEmptyMessage(1);
		}
		
		@JavascriptInterface
		public void onFail() {
			mHandler.sendEmptyMessage(1);
		}
		
		@JavascriptInterface
		public void closePage() {
			mHandler.sendEmptyMessage(1);
		}
	};
	
	/**
	 * Handles the reply to doRequestOrder; mCurOrder is the request's user data, but the reply is
	 * read from mJSONObject.
	 */
	private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {
	
		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub request) {
			// Only the latest request matters; clearing the handle first means a later cancel in
			// dismiss() does nothing for it.
			if(mRequestOrder == request) {
				mRequestOrder = null;
				mOrderRespondJSON = request.mJSONObject;
				// A reply without payId counts as a network error; since mState is still
				// STATE_REQUESTORDER, the retry button reruns doRequestOrder.
				if(null == mOrderRespondJSON || !mOrderRespondJSON.has("payId")) {
					onError();
					return;
				}
				try {
					// The id in mCurOrder is what dismiss() checks: a non-empty id makes it save
					// the order and query its status.
					mCurOrder.mOrderID = mOrderRespondJSON.getString("payId");
				} catch (JSONException e) {
					e.printStackTrace();
					onError();
					return;
				}
				// open purchase ui
				doWebServcie();
				// doWebServcie asked for a spinner while this one was still up, which did nothing,
				// so hiding here leaves the page loading without one until the next link
				// navigation.
				hideProgressDialog();
			}
		}
	
		@Override
		public void OnJSONRequestError(JSONHttpRequestStub request, int error) {
			// Clears the handle so dismiss() does not try to cancel a request that has already
			// ended.
			mRequestOrder = null;
			hideProgressDialog();
			onError();
		}
	
		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub request) {
			// A cancelled request only clears the handle and the spinner; no dialog is shown.
			mRequestOrder = null;
			hideProgressDialog();
		}
		
	};
	
	/**
	 * Built in the constructor on the constructing thread; message 0 runs show() and message 1
	 * runs dismiss() on that thread, whatever thread posted them.
	 */
	private Handler mHandler = null;
	
	public KZPurchase(JNIApp app) {
		mMainApp = app;
		mJSONHttpRequest = new JSONHttpRequest(mMainApp.mMainActivity);
		mWebView = new WebView(mMainApp.mMainActivity);
		// The page fills the main layout it is added to in show().
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// enable js
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// A plain WebChromeClient, set so the page gets the default dialog and progress handling.
		mWebView.setWebChromeClient(new WebChromeClient());
		
		// Spinner bookkeeping follows page loads: shown when a link navigates, hidden when a page
		// finishes or fails to load.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideProgressDialog();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				hideProgressDialog();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				showProgressDialog();
				// Returning the default result lets the WebView load the URL itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			// Cancelling the handler stops the load of any page whose certificate check fails, and
			// no spinner is hidden here.
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// cancel ssl error
				handler.cancel();
			}
		});
		mWebView.addJavascriptInterface(mJSInterface, "purchase");
		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					show();
					break;
					
				case 1:
					dismiss();
					break;
				}
			}
		};
		
		// Each text comes from an app property; getProperty returning null selects the built-in
		// text instead.
		mSTR_Connecting = mMainApp.getProperty("DC_CONNECTING");
		if(null == mSTR_Connecting) {
			mSTR_Connecting= "正在连接，请稍候...";
		}
		
		mSTR_NetworkError = mMainApp.getProperty("DC_NETWORKERROR");
		if(null == mSTR_NetworkError) {
			mSTR_NetworkError = "网络错误，请重试";
		}
		
		mSTR_OK = mMainApp.getProperty("OK");
		if(null == mSTR_OK) {
			mSTR_OK = "确定";
		}
		
		mSTR_Retry = mMainApp.getProperty("Retry");
		if(null == mSTR_Retry) {
			mSTR_Retry = "重试";
		}
		
		mSTR_Cancel = mMainApp.getProperty("Cancel");
		if(null == mSTR_Cancel) {
			mSTR_Cancel = "取消";
		}
		
		mSTR_CancelComfirm = mMainApp.getProperty("DC_CANCELCOMFIRM");
		if(null == mSTR_CancelComfirm) {
			mSTR_CancelComfirm = "您确定要取消购买吗？";
		}
	}
	
	/**
	 * Builds a spinner only when none exists, so repeated calls while one is up do nothing. Back
	 * press cancels it, which drops the reference and asks the user to confirm cancelling the
	 * purchase.
	 */
	private void showProgressDialog() {
		if (null == mProgressDialog) {
			mProgressDialog = new ProgressDialog(mMainApp.mMainActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(mSTR_Connecting);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Nulling the field lets a later showProgressDialog build a new spinner; the
					// dialog has already closed itself.
					mProgressDialog = null;
					onUserCancel();
				}
			});
			mProgressDialog.show();
			mShowProgressDialog = true;
		}
	}
	
	/**
	 * Safe to call with no spinner up; mShowProgressDialog is cleared only when a spinner is
	 * actually removed.
	 */
	private void hideProgressDialog() {
		if(null != mProgressDialog) {
			mShowProgressDialog = false;
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Every failure in the flow ends in the retry dialog; what retry redoes depends on mState.
	 */
	private void onError() {
		showDialog(DIALOG_RETRY);
	}
	
	/**
	 * Reached only from the spinner's cancel, so the user must confirm before the page is
	 * dismissed.
	 */
	private void onUserCancel() {
		showDialog(DIALOG_CANCEL);
	}
	
	/**
	 * Runs on the handler thread after payPurchase has filled mCurOrder. It clears full-screen
	 * mode until dismiss() restores it, and the WebView stays attached until dismiss() removes it,
	 * so show() must not run twice without a dismiss between.
	 */
	public void show() {
		mShowPurchaseUI = true;
		mMainApp.mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mMainApp.mMainLayout.addView(mWebView);
		mWebView.bringToFront();
		mWebView.requestFocus();
		// Clearing the view and history keeps the previous payment page from showing or being
		// reached by going back.
		mWebView.clearView();
		mWebView.clearHistory();
		// Reset before doRequestOrder, which moves the state to STATE_REQUESTORDER right away.
		mState = STATE_READY;
		// encode data & url
		doRequestOrder();
	}
	
	/**
	 * Reached from the page script, the dialogs and the back key. When the current order has a
	 * non-empty id it is stored in mOrderList, written to the file and queried at once; an empty
	 * id means no order was created. A pending order-id request is cancelled and its handle
	 * cleared, so its listener ignores any late reply.
	 */
	public void dismiss() {
		mWebView.clearView();
		mMainApp.mMainLayout.removeView(mWebView);
		mMainApp.mMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// add to request list
		if(!mCurOrder.mOrderID.equals("")) {
			// Other code that reads or changes mOrderList locks it too, including the status
			// listener.
			synchronized (mOrderList) {
				mOrderList.put(mCurOrder.mOrderID, mCurOrder);
				saveLocalOrder();
			}
			requestOrderInfo(mCurOrder);
		}
		
		if(null != mRequestOrder) {
			mJSONHttpRequest.cancel(mRequestOrder);
			mRequestOrder = null;
		}
		mShowPurchaseUI = false;
	}

	/**
	 * Both dialogs are non-cancelable, so the user must pick one of the two buttons.
	 */
	private void showDialog(int id) {
		switch(id) {
		case DIALOG_RETRY:
			new AlertDialog.Builder(mMainApp.mMainActivity)
			.setMessage(mSTR_NetworkError)
			.setCancelable(false)
			.setPositiveButton(mSTR_Retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// retry() redoes the step named by mState; STATE_READY does nothing.
					retry();
					dialog.cancel();
				}
			}).setNegativeButton(mSTR_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					dismiss();
				}
			}).create().show();
			break;
			
		case DIALOG_CANCEL:
			new AlertDialog.Builder(mMainApp.mMainActivity)
			.setMessage(mSTR_CancelComfirm)
			.setCancelable(false)
			.setPositiveButton(mSTR_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					dismiss();
				}
			}).setNegativeButton(mSTR_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Restores the spinner only if one was up when the user cancelled it.
					if(mShowProgressDialog) {
						showProgressDialog();
					}
				}
			}).create().show();
			break;
		}
	}

	/**
	 * Posts the current order's fields to mRequestOrderURL with mCurOrder as user data, cancelling
	 * any earlier request first, and shows the spinner.
	 */
	void doRequestOrder() {
		// Dropping the old reply keeps doWebServcie from using a stale payId.
		mOrderRespondJSON = null;
		if(mRequestOrder != null) {
			mJSONHttpRequest.cancel(mRequestOrder);
		}
		// Set before sending so that a failure's retry reruns this step.
		mState = STATE_REQUESTORDER;
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
    	params.add(new BasicNameValuePair("gameid", mCurOrder.mGameID));
    	params.add(new BasicNameValuePair("areaid", mCurOrder.mAreaID));
    	params.add(new BasicNameValuePair("serverid", mCurOrder.mServerID));
    	params.add(new BasicNameValuePair("imei", mCurOrder.mIMEI));
    	params.add(new BasicNameValuePair("accountid", mCurOrder.mAccountID));
    	params.add(new BasicNameValuePair("roleid", mCurOrder.mRoleID));
    	// Double.toString is used here, e.g. a price of "6" is sent as "6.0", while the payment
    	// page gets "6.00".
    	params.add(new BasicNameValuePair("payprice", mCurOrder.mPayPrice.toString()));
    	params.add(new BasicNameValuePair("paymemo", mCurOrder.mPayMemo));
    	params.add(new BasicNameValuePair("cburl", mCurOrder.mCBURL));
    	params.add(new BasicNameValuePair("channel", mCurOrder.mChannelID));
    	params.add(new BasicNameValuePair("device_type", mCurOrder.mDeviceType));
    	params.add(new BasicNameValuePair("device_id", mCurOrder.mDeviceID));
    	params.add(new BasicNameValuePair("gversion", mCurOrder.mGVersion));
    	params.add(new BasicNameValuePair("osversion", mCurOrder.mOSVersion));
    	params.add(new BasicNameValuePair("payTypeId", mCurOrder.mPayType));
		// The returned handle is what the listener compares replies against.
		mRequestOrder = mJSONHttpRequest.request(mRequestOrderURL, params, mRequestOrderListener, mCurOrder);
		showProgressDialog();
	}
	
	/**
	 * Builds the signed form for the payment page from the order-id reply and mCurOrder, then
	 * posts it into the WebView. A missing payId or time reports an error and moves mState back to
	 * STATE_REQUESTORDER, so retry asks for a new order id rather than repeating this step.
	 */
	void doWebServcie() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String _payid = null;
		String _paytime = null;
		
		try {
			if(null == mOrderRespondJSON) {
				throw new Exception("order error!");
			}
			
			if(!mOrderRespondJSON.has("payId")) {
				throw new Exception("order error!");
			}
			_payid = mOrderRespondJSON.getString("payId");
			
			if(!mOrderRespondJSON.has("time")) {
				throw new Exception("order error!");
			}
			_paytime = mOrderRespondJSON.getString("time");
		}
		catch(Exception e) {
			e.printStackTrace();
			onError();
			mState = STATE_REQUESTORDER;
			return;
		}
		params.add(new BasicNameValuePair("payTypeId", mCurOrder.mPayType));
		params.add(new BasicNameValuePair("payId", _payid));
		params.add(new BasicNameValuePair("paytime", _paytime));
		params.add(new BasicNameValuePair("gameid", mCurOrder.mGameID));
		params.add(new BasicNameValuePair("areaid", mCurOrder.mAreaID));
		params.add(new BasicNameValuePair("serverid", mCurOrder.mServerID));
		params.add(new BasicNameValuePair("imei", mCurOrder.mIMEI));
		params.add(new BasicNameValuePair("accountid", mCurOrder.mAccountID));
		params.add(new BasicNameValuePair("roleid", mCurOrder.mRoleID));
		// Two decimals, e.g. 6.0 becomes "6.00"; the signature string uses the same format so both
		// agree.
		params.add(new BasicNameValuePair("payprice", String.format("%.2f", mCurOrder.mPayPrice)));
		params.add(new BasicNameValuePair("paymemo", mCurOrder.mPayMemo));

		// Fields in order: payId, game id, device id, price, time, memo, key. For example payId A,
		// game G, device I, price 6.0, time T, memo M and key K give "AGI6.00TMK". Other posted
		// fields are not covered by the sign.
		String signStr = String.format("%s%s%s%.2f%s%s%s", _payid, mCurOrder.mGameID, mCurOrder.mIMEI, mCurOrder.mPayPrice, _paytime, mCurOrder.mPayMemo, mKey);

		// Set before posting, so a later retry in this state reposts the form with the same reply.
		mState = STATE_WEBBROWSER;
		try {
			// The sign is the lowercase hex MD5 of the UTF-8 bytes of signStr.
			params.add(new BasicNameValuePair("sign", toMd5(signStr.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		UrlEncodedFormEntity formEntity;
		try {
			// The form is URL-encoded in UTF-8 and its bytes become the POST body.
			formEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			mWebView.postUrl(mWebServiceURL, EntityUtils.toByteArray(formEntity));
			showProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
			onError();
			mState = STATE_REQUESTORDER;
		}
	}
	
	/**
	 * Called only from the retry dialog's positive button.
	 */
	void retry() {
		switch(mState) {
		case STATE_REQUESTORDER:
			doRequestOrder();
			break;
			
		case STATE_WEBBROWSER:
			doWebServcie();
			break;
		}
	}
	
	/**
	 * Consumes BACK only while the purchase UI is up, recording the press for onKeyUp; other keys,
	 * or any key when the UI is hidden, return false to the caller.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(mShowPurchaseUI) {
            if(KeyEvent.KEYCODE_BACK == keyCode) {	
	        	mBackPressed = true;
	        	return true;
        	}
        }
        return false;
	}
    
    /**
     * Dismisses on a BACK release only if the matching press was seen; the key is consumed either
     * way while the UI is up.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(mShowPurchaseUI) {
            if(KeyEvent.KEYCODE_BACK == keyCode) {
	        	if(mBackPressed) {
	        		mBackPressed = false;
	        		dismiss();
	        	}
	        	return true;
        	}	
        }
        return false;
    }
	
    public void onResume() {
    }
    
    public void onPause() {
    }
    
    /**
     * Applies endpoint and key overrides from app properties, then loads stored orders, so it must
     * run before startPurchase for those orders to be handled.
     */
    public void initPurchase() {
    	
		String kzpurchase_requestorder_url = mMainApp.getProperty("KZPURCHASE_REQUESTORDER_URL");
		if(null != kzpurchase_requestorder_url) {
			mRequestOrderURL = kzpurchase_requestorder_url;
		}
		
		String kzpurchase_getordersstatus_url = mMainApp.getProperty("KZPURCHASE_GETORDERSSTATUS_URL");
		if(null != kzpurchase_getordersstatus_url) {
			mGetOrdersStatusURL = kzpurchase_getordersstatus_url;
		}
		
		String kzpurchase_confirmorder_url = mMainApp.getProperty("KZPURCHASE_CONFIRMORDER_URL");
		if(null != kzpurchase_confirmorder_url) {
			mConfirmOrderURL = kzpurchase_confirmorder_url;
		}
		
		String kzpurchase_webservice_url = mMainApp.getProperty("KZPURCHASE_WEBSERVICE_URL");
		if(null != kzpurchase_webservice_url) {
			mWebServiceURL = kzpurchase_webservice_url;
		}
		
		String kzpurchase_key = mMainApp.getProperty("KZPURCHASE_KEY");
		if(null != kzpurchase_key) {
			mKey = kzpurchase_key;
		}
		
    	// load data
    	loadLocalOrder();
    }
    
    /**
     * Writes mOrderList to the history file; startPurchase and the listeners do not save, so later
     * changes reach the file only here or in dismiss().
     */
    public void freePurchase() {
    	// save data
    	saveLocalOrder();
    }

    /**
     * interval is in seconds. Every stored order gets a fresh poll budget; finished orders and
     * those with result -2 are confirmed again, and orders with result 1 or -1 are queued for
     * update() to report.
     */
    public void startPurchase(int interval, int tryCount) {
    	mStarted = true;
    	mRequestInterval = interval * 1000;
    	mTryRequestCount = tryCount;
    	synchronized (mOrderList) {
    		Enumeration<OrderInfo> orders = mOrderList.elements();
    		if(null != orders) {
    			while(orders.hasMoreElements()) {
    				OrderInfo order = orders.nextElement();
    				// reset the remaining status requests
    				order.mRequestCount = mTryRequestCount;
    				
    				// -2 is STATUS_TIMEOUT, which the status listener also assigns for invalid and
    				// already-confirmed orders.
    				if(order.mFinished || -2 == order.mResult) {
    					// finished, finish it
    					finishPurchase(order.mOrderID);
    				}
    				else if(1 == order.mResult || -1 == order.mResult) {
    					// result
    					synchronized (mNotifyOrderList) {
    						// Queued even if the same order is already in the list, so update()
    						// may report it more than once.
    						mNotifyOrderList.add(order);
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Stops result delivery in update() and queueing in the status listener; polling still
     * continues.
     */
    public void stopPurchase() {
    	mStarted = false;
    }
    
    /**
     * Builds mCurOrder from the caller's strings and device data, then posts message 0 so show()
     * runs on the handler thread. payPrice must parse as a double, since Double.valueOf throws
     * NumberFormatException before any UI appears.
     */
    public void payPurchase(String gameID, String areaID, String serverID, String accountID, String roleID, String payPrice, String payMemo, String callBackUrl, String channelID, String userData, String payTypeID) {
    	mCurOrder = new OrderInfo();
    	mCurOrder.mGameID = gameID;
    	mCurOrder.mAreaID = areaID;
    	mCurOrder.mServerID = serverID;
    	mCurOrder.mAccountID = accountID;
    	mCurOrder.mRoleID = roleID;
    	mCurOrder.mPayPrice = Double.valueOf(payPrice);
    	mCurOrder.mPayMemo = payMemo;
    	mCurOrder.mCBURL = callBackUrl;
    	mCurOrder.mChannelID = channelID;
    	mCurOrder.mUserData = userData;
    	mCurOrder.mPayType = payTypeID;
    	// A new order starts with the current poll budget.
    	mCurOrder.mRequestCount = mTryRequestCount;

    	// The version lookup below uses the package of the activity's class as the package name.
    	String packageName = mMainApp.mMainActivity.getClass().getPackage().getName();

        // The device id falls back to the Wi-Fi MAC address, then to a fixed string; the try
        // swallows failures such as a missing permission.
        String IMEI = null;
        try {
            TelephonyManager tm = (TelephonyManager)mMainApp.mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if(null != tm)
            {
                IMEI = tm.getDeviceId();
            } 
        }
        catch(Exception e){}
        
        if(TextUtils.isEmpty(IMEI)) {
        	WifiManager wifi = (WifiManager)mMainApp.mMainActivity.getSystemService(Context.WIFI_SERVICE);
        	if(null != wifi) {
        		WifiInfo info = wifi.getConnectionInfo();
        		IMEI = info.getMacAddress();
        	}
        }
        
        if(TextUtils.isEmpty(IMEI)) {
        	mCurOrder.mIMEI = "1234567890";
        }
        else {
        	mCurOrder.mIMEI = IMEI;
        }
        
    	// Device type is a fixed string; model and SDK level come from Build.
    	mCurOrder.mDeviceType = "ANDK";
    	mCurOrder.mDeviceID = Build.MODEL;
    	mCurOrder.mOSVersion = Build.VERSION.SDK;

    	try {
    		// A package that cannot be found leaves the version as "0".
    		mCurOrder.mGVersion = mMainApp.mMainActivity.getPackageManager().getPackageInfo(packageName, 0).versionName;
    	}
    	catch(Exception e) {
    		mCurOrder.mGVersion = "0";
    		e.printStackTrace();
    	}
    	
    	mHandler.sendEmptyMessage(0);
    }
    
    /**
     * Marks the order finished, so update() no longer reports it and polls skip it, then sends a
     * confirmation with the order as user data. Unknown ids do nothing.
     */
    public void finishPurchase(String orderID) {
    	OrderInfo order = mOrderList.get(orderID);
    	if(null != order) {
    		order.mFinished = true;
    		// notify to server
        	List<NameValuePair> params = new ArrayList<NameValuePair>();  
        	params.add(new BasicNameValuePair("payId", orderID));
    		mJSONHttpRequest.request(mConfirmOrderURL, params, mConfirmOrderListener, order);
    	}
    }
    
    /**
     * Results are delivered only while started; the queue is copied and cleared under its lock, so
     * nativeOnPurchaseDone runs without holding it. Orders finished after being queued are
     * skipped.
     */
    public void update() {
    	if(mStarted) {
    		Vector<OrderInfo> notifyOrders = null;
        	synchronized (mNotifyOrderList) {
        		if(mNotifyOrderList.size() > 0) {
        			notifyOrders = (Vector<OrderInfo>)mNotifyOrderList.clone();
        			mNotifyOrderList.clear();
        		}
        	}
        	if(null != notifyOrders) {
        		int count = notifyOrders.size();
        		for(int i = 0; i < count; ++ i) {
        			OrderInfo order = notifyOrders.elementAt(i);
        			if(!order.mFinished) {
        				nativeOnPurchaseDone(order.mResult, order.mServerStatus, order.mOrderID, order.mGameID, order.mAreaID, order.mServerID, order.mAccountID, order.mRoleID, String.format("%.2f", order.mPayPrice), order.mPayMemo, order.mCBURL, order.mChannelID, order.mUserData);
        			}
        		}
        	}
    	}
    	
    	// Polls once more than mRequestInterval has passed since time, e.g. 20000 ms after the
    	// last poll or reply; the status listener also resets time, so the next poll waits a full
    	// interval after the last answer.
    	if(System.currentTimeMillis() - time > mRequestInterval) {
    		requestOrderInfo();
    		time = System.currentTimeMillis();
    	}
    }
    
    /**
     * Keyed by order id; holds every order not yet confirmed, and is what the history file stores.
     */
    private Hashtable<String, OrderInfo> mOrderList = new Hashtable<String, OrderInfo>();
    /**
     * Orders with a status query in flight, so no order is in two queries at once; each status
     * callback removes its orders again.
     */
    private Hashtable<String, OrderInfo> mRequestStatusList = new Hashtable<String, OrderInfo>();
    /**
     * Orders with a final result, waiting for update() to pass them to native code.
     */
    private Vector<OrderInfo> mNotifyOrderList = new Vector<OrderInfo>();
    
    /**
     * Reads the layout saveLocalOrder writes, field by field in the same order. mPayType and
     * mRequestCount are not stored, so loaded orders have an empty pay type and an unlimited
     * budget of -1 until startPurchase resets it. A missing or short file is only logged, and
     * orders read before the failure stay in the list.
     */
    private void loadLocalOrder() {
    	try {
    		DataInputStream _dio = new DataInputStream(new FileInputStream(new File(mMainApp.mMainActivity.getFilesDir(), "kzpurchasehistory.dat")));
    		int count = _dio.readInt();
    		for(int i = 0; i < count; ++ i) {
    			OrderInfo order = new OrderInfo();
    			order.mResult = _dio.readInt();
    			order.mServerStatus = _dio.readInt();
    			order.mOrderID = _dio.readUTF();
    			order.mGameID = _dio.readUTF();
    			order.mAreaID = _dio.readUTF();
    			order.mServerID = _dio.readUTF();
    			order.mIMEI = _dio.readUTF();
    			order.mAccountID = _dio.readUTF();
    			order.mRoleID = _dio.readUTF();
    			order.mPayPrice = _dio.readDouble();
    			order.mPayMemo = _dio.readUTF();
    			order.mCBURL = _dio.readUTF();
    			order.mChannelID = _dio.readUTF();
    			order.mDeviceType = _dio.readUTF();
    			order.mDeviceID = _dio.readUTF();
    			order.mGVersion = _dio.readUTF();
    			order.mOSVersion = _dio.readUTF();
    			order.mUserData = _dio.readUTF();
    			order.mFinished = _dio.readBoolean();
    			mOrderList.put(order.mOrderID, order);
    		}
    		_dio.close();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Overwrites the file with a count and then each order's fields; any field added here must be
     * read in the same place in loadLocalOrder.
     */
    private void saveLocalOrder() {
    	try {
    		DataOutputStream _dio = new DataOutputStream(new FileOutputStream(new File(mMainApp.mMainActivity.getFilesDir(), "kzpurchasehistory.dat")));
    		_dio.writeInt(mOrderList.size());
    		Enumeration<OrderInfo> pList = mOrderList.elements();
			if(null != pList) {
				while(pList.hasMoreElements()) {
					OrderInfo order = pList.nextElement();
					_dio.writeInt(order.mResult);
					_dio.writeInt(order.mServerStatus);
					_dio.writeUTF(order.mOrderID);
					_dio.writeUTF(order.mGameID);
					_dio.writeUTF(order.mAreaID);
					_dio.writeUTF(order.mServerID);
					_dio.writeUTF(order.mIMEI);
					_dio.writeUTF(order.mAccountID);
					_dio.writeUTF(order.mRoleID);
					_dio.writeDouble(order.mPayPrice);
					_dio.writeUTF(order.mPayMemo);
					_dio.writeUTF(order.mCBURL);
					_dio.writeUTF(order.mChannelID);
					_dio.writeUTF(order.mDeviceType);
					_dio.writeUTF(order.mDeviceID);
					_dio.writeUTF(order.mGVersion);
					_dio.writeUTF(order.mOSVersion);
					_dio.writeUTF(order.mUserData);
					_dio.writeBoolean(order.mFinished);
				}
			}
			_dio.flush();
			_dio.close();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Queries one order's status right away unless a query for it is in flight. The one-element
     * vector is the request's user data, so the listener can remove the order from
     * mRequestStatusList.
     */
    private void requestOrderInfo(OrderInfo pInfo) {
    	Vector<OrderInfo> orders = new Vector<OrderInfo>();
        synchronized (mRequestStatusList) {
       		OrderInfo order = mRequestStatusList.get(pInfo.mOrderID);
       		if(null != order) {
       			return;
       		}
       		mRequestStatusList.put(pInfo.mOrderID, pInfo);
        	orders.add(pInfo);		
		}
        // request server
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("payIds", pInfo.mOrderID));
		mJSONHttpRequest.request(mGetOrdersStatusURL, params, mGetOrdersStatusListener, orders);
	}
    
    /**
     * Collects unfinished orders that still have polls left, skips those already being queried,
     * and sends all their ids in one request; nothing is sent when none qualify.
     */
    private void requestOrderInfo() {
    	Vector<OrderInfo> orders = new Vector<OrderInfo>();
		synchronized (mOrderList) {
			Enumeration<OrderInfo> pList = mOrderList.elements();
			if(null != pList) {
				while(pList.hasMoreElements()) {
					OrderInfo order = pList.nextElement();
					if(!order.mFinished) {
						// -1 means unlimited polls; otherwise one poll is spent, e.g. a budget of
						// 10 allows ten polls before the order is left alone.
						if(-1 == order.mRequestCount || order.mRequestCount > 0) {
							if(-1 != order.mRequestCount) {
								-- order.mRequestCount;
							}
							
							// Only statuses 0 (progressing) and -3 (verify error) are asked about
							// again, and the poll has been spent even when the order is skipped
							// here.
							if(order.mServerStatus != 0 && -3 != order.mServerStatus) {
								continue;
							}
							
							synchronized (mRequestStatusList) {
						       	OrderInfo rorder = mRequestStatusList.get(order.mOrderID);
						       	if(null != rorder) {
						       		continue;
						       	}
						       	mRequestStatusList.put(order.mOrderID, order);
					        	orders.add(order);
							}
						}
					}
				}
			}
		}
		
		if(orders.isEmpty()) {
			return;
		}
		
		// Ids joined with commas, e.g. A, B and C become "A,B,C".
		String ordersStr = "";
		for(int i = 0; i < orders.size(); ++ i) {
			OrderInfo order;
			order = orders.elementAt(i);
			ordersStr += order.mOrderID;
			if(!(i == orders.size() - 1)) {
				ordersStr += ",";
			}
		}
		
		// request server
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("payIds", ordersStr));
		mJSONHttpRequest.request(mGetOrdersStatusURL, params, mGetOrdersStatusListener, orders);
	}
    
    /**
     * Status codes shared by server replies, kept in mServerStatus, and by the outcome passed to
     * native code, kept in mResult.
     */
    private static class OrderInfo {
    	public static final int STATUS_PROGRESSING = 0;
    	
    	public static final int STATUS_SUCCESSFUL = 1;
    	
    	public static final int STATUS_FAILED = -1;
    	
    	public static final int STATUS_ALREADYCONFIRM = 2;
    	
    	public static final int STATUS_TIMEOUT = -2;
    	
    	public static final int STATUS_VERIFYERROR = -3;
    	
    	public static final int STATUS_INVALIDORDER = -4;
    	
    	/**
    	 * Stays 0 until the server reports 1 or -1; set to -2 when the order is given up.
    	 */
    	public int mResult = STATUS_PROGRESSING;
    	
    	public int mServerStatus = STATUS_PROGRESSING;
    	
    	public String mOrderID = "";
    	
    	public String mGameID = "";
    	
    	public String mAreaID = "";
    	
    	public String mServerID = "";
    	
    	public String mIMEI = "";
    	
    	public String mAccountID = "";
    	
    	public String mRoleID = "";
    	
    	public Double mPayPrice = 0.0;
    	
    	public String mPayMemo = "";
    	
    	public String mCBURL = "";
    	
    	public String mChannelID = "";
    	
    	public String mDeviceType = "";
    	
    	public String mDeviceID = "";
    	
    	public String mGVersion = "";
    	
    	public String mOSVersion = "";
    	
    	public String mUserData = "";
    	
    	public String mPayType = "";
    	
    	public boolean mFinished = false;
    	
    	/**
    	 * Polls left; -1 means no limit and 0 means no further polls.
    	 */
    	public int mRequestCount = -1;
    }
    
    /**
     * Handles the confirmation sent by finishPurchase; the order is the request's user data.
     */
    private JSONHttpRequestListener mConfirmOrderListener = new JSONHttpRequestListener() {

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub request) {
			if(null != request.mUserData) {
				OrderInfo order = (OrderInfo)request.mUserData;
				if(null != order) {
					synchronized (mOrderList) {
						// Only a successful confirmation removes the order; the file still holds
						// it until the next save.
						mOrderList.remove(order.mOrderID);
					}
				}
			}
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub request, int error) {
			if(null != request.mUserData) {
				OrderInfo order= (OrderInfo)request.mUserData;
				if(null != order) {
					// A failed confirmation is sent again at once, so the order stays in the list
					// until one succeeds.
					finishPurchase(order.mOrderID);
				}
			}
			
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub request) {
			
		}
    	
    };

    /**
     * When the last poll or status reply happened; update() compares it with the current time.
     */
    private long time = System.currentTimeMillis();
    
    /**
     * Applies each reply entry to the matching stored order: 1 or -1 become the result and queue
     * the order for update() when it is unfinished and polling has started; -2, -4 and 2 set the
     * result to -2 and confirm the order. Other statuses are only stored, so 0 or -3 gets polled
     * again.
     */
    private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub request) {
			try {
				
				if(null != request.mJSONArray) {
					JSONArray array = request.mJSONArray;
					synchronized (mOrderList) {
						for(int i = 0; i < array.length(); ++ i) {
							JSONObject info = array.getJSONObject(i);
							// Entries without payId or status, and ids not in mOrderList, are
							// skipped.
							if(!info.has("payId") || !info.has("status")) {
								continue;
							}
							
							String orderID = info.getString("payId");
							OrderInfo order = mOrderList.get(orderID);
							if(null != order) {
								order.mServerStatus = info.getInt("status");
								if(OrderInfo.STATUS_FAILED == order.mServerStatus) {
									order.mResult = OrderInfo.STATUS_FAILED;
									if(!order.mFinished && mStarted) {
										synchronized (mNotifyOrderList) {
					    					mNotifyOrderList.add(order);
					    				}
									}
								}
								else if(OrderInfo.STATUS_SUCCESSFUL == order.mServerStatus) {
									order.mResult = OrderInfo.STATUS_SUCCESSFUL;
									if(!order.mFinished && mStarted) {
										synchronized (mNotifyOrderList) {
					    					mNotifyOrderList.add(order);
					    				}
									}
								}
								else if(OrderInfo.STATUS_TIMEOUT == order.mServerStatus || OrderInfo.STATUS_INVALIDORDER == order.mServerStatus || OrderInfo.STATUS_ALREADYCONFIRM == order.mServerStatus) {
									order.mResult = OrderInfo.STATUS_TIMEOUT;
									finishPurchase(order.mOrderID);
								}
							}
						}
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			// The orders in this request are released even if parsing failed, so later polls can
			// include them again.
			Vector<OrderInfo> pVector = (Vector<OrderInfo>)request.mUserData;
			if(null != pVector) {
				int count = pVector.size();
				synchronized (mRequestStatusList) {
					for(int i = 0; i < count; ++ i) {
						mRequestStatusList.remove(pVector.elementAt(i).mOrderID);
					}
				}
			}
			time = System.currentTimeMillis();
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub request, int error) {
			// Resetting time delays the next batch poll by a full interval after a failure.
			time = System.currentTimeMillis();
			Vector<OrderInfo> pVector = (Vector<OrderInfo>)request.mUserData;
			if(null != pVector) {
				int count = pVector.size();
				synchronized (mRequestStatusList) {
					for(int i = 0; i < count; ++ i) {
						mRequestStatusList.remove(pVector.elementAt(i).mOrderID);
					}
				}
			}
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub request) {
			time = System.currentTimeMillis();
			Vector<OrderInfo> pVector = (Vector<OrderInfo>)request.mUserData;
			if(null != pVector) {
				int count = pVector.size();
				synchronized (mRequestStatusList) {
					for(int i = 0; i < count; ++ i) {
						mRequestStatusList.remove(pVector.elementAt(i).mOrderID);
					}
				}
			}
		}
    	
    };
    
    /**
     * Returns the MD5 of the bytes as 32 lowercase hex characters; a missing algorithm becomes a
     * RuntimeException.
     */
    private static String toMd5(byte[] bytes) {  
        try {  
            MessageDigest algorithm = MessageDigest.getInstance("MD5");  
            algorithm.reset();  
            algorithm.update(bytes);  
            return toHexString(algorithm.digest());  
        } catch (Exception e) {  
            throw new RuntimeException(e);  
        }  
    }  
    
    /**
     * Each byte becomes two hex digits: the mask maps negative bytes to 0–255 and a single digit
     * gets a leading zero, e.g. 0x0A gives "0a" and -1 gives "ff".
     */
    private static String toHexString(byte[] bytes) {  
        StringBuilder hexString = new StringBuilder();  
        for (byte b : bytes) {  
            String hex = Integer.toHexString(0xFF & b);  
            if(1 == hex.length()) {  
                hexString.append("0");  
            }  
            hexString.append(hex);  
        }  
        return hexString.toString();  
    }
    
    /**
     * Receives mResult, mServerStatus and the order fields, with the price already formatted to
     * two decimals.
     */
    private native void nativeOnPurchaseDone(int result, int serverResult, String orderID, String gameID, String areaID, String serverID, String accountID, String roleID, String payPrice, String payMemo, String cbUrl, String channelID, String userData);
}
