/*
 * Java side of a native bridge: the static block loads the kzplatform library and the constructor
 * registers this instance through setJavaObject. The public methods pass login, user-center and
 * payment requests to the QuickGameManager singleton using the activity given to the constructor,
 * and results go back through the native callbacks. mToken and mLoginState are written from
 * KZActivity's login callback, which also calls OnLoginFinish.
 */
package com.android.yxzplatform;

import android.app.Activity;
import android.util.Log;

import com.quickgame.android.sdk.QuickGameManager;
import com.quickgame.android.sdk.bean.QGOrderInfo;
import com.quickgame.android.sdk.bean.QGRoleInfo;

import java.util.Random;

public class KZPlatform {
    private final String TAG = "KZPlatform";
    private Activity mMainActivity = null;
    private boolean mNeedNotifyLoginStatus = false;
    /**
     * JSON string with token and UID after a successful login; empty until then.
     */
    public String mToken = "";
    public boolean mLoginState = false;


	public KZPlatform(Activity activity)
	{
		mMainActivity = activity;
		// Needs the native library, which the static block loads at class initialisation before
		// any constructor runs.
		setJavaObject();
	}	
    

    private native void nativeOnPayFinish(int code); 

	private native void nativeOnPurchaseDone(int code, String productId, String virtualCoin, String orderID);

	private native void nativeOnGameExit(int code); 

    private native void nativeOnLoginFinish(int code);

	 /**
	  * The argument is only logged; the result comes back through the SDK callback registered in
	  * KZActivity.init.
	  */
	 public void login(String toke_info) {
		Log.d(TAG, "======login///java///string==="+toke_info);
	
		QuickGameManager sdkInstance = QuickGameManager.getInstance();
        sdkInstance.login(mMainActivity);
		
    }
	
	public void logout() {
    }
	
	public void update() {
    }
	
	/**
	 * Called with 1 from the queued runnable after a successful login.
	 */
	public void OnLoginFinish(int code) {
		nativeOnLoginFinish(code);
	}
	
	public void exit()
	{
	}


	public String getToken() {
		Log.d(TAG, "======getToken///java///string===");
		return mToken;
	}

	public String getChannelCode() {
		Log.d(TAG, "======getChannelCode///java///string==="+"quickSDK");
		return "quickSDK";
	}

	public boolean isLogin() {
		
		return mLoginState;
	}

	public void setInfo(String dataInfo) 	
	{	
		
		Log.d(TAG, "======setInfo///javadataInfo="+dataInfo);
		
	}
	

	public void enterUserCenter() {
		QuickGameManager sdkInstance = QuickGameManager.getInstance();
        sdkInstance.enterUserCenter(mMainActivity);
    }
	
	/**
	 * Only productId, productName, price and extras reach the order; the other parameters are
	 * ignored.
	 */
	public void payPurchase(String productId, String productName,
			String productDesc, String count, String price, String productNameShowed, 
			String orderId, String extras) 
	{
        Log.d(TAG, "productid===:" + productId);
		QuickGameManager sdkInstance = QuickGameManager.getInstance();
		QGOrderInfo order = new QGOrderInfo();
        Random random = new Random();
        // Order id is the current millisecond count with a random 0 to 99 appended as text, for
        // example 1000 and 42 give "100042".
        order.setProductOrderId(String.valueOf(System.currentTimeMillis()) + random.nextInt(100));
        order.setOrderSubject(productName);
        // Double.valueOf throws NumberFormatException for a non-numeric price, before the SDK is
        // called.
        order.setAmount(Double.valueOf(price));
        order.setGoodsId(productId);
        order.setExtrasParams(extras);
        order.setCallbackURL("http://203.0.113.10:8080/UserPortal//servlet/fanqipay");//付款結果の通知URL
        // Success reports 1 and failure 0 to native code; a cancel reports nothing.
        sdkInstance.pay(mMainActivity, order, roleInfo, new QuickGameManager.QGPaymentCallback() {
            @Override
            public void onPaySuccess(String s, String s1, String s2) {
                nativeOnPayFinish(1);
            }
            @Override
            public void onPayFailed(String s, String s1, String s2) {
                nativeOnPayFinish(0);
            }
            @Override
            public void onPayCancel(String s, String s1, String s2) {
            }
        });
	}

	/**
	 * One shared empty role object is sent with every payment.
	 */
	private static final QGRoleInfo roleInfo = new QGRoleInfo();

    /*
     * 加载c++函数
     */	
	static {
    	// Runs once when the class is first initialised, so setJavaObject and the native callbacks
    	// are bound before use.
    	System.loadLibrary("kzplatform");
    }
	
	private native void setJavaObject();
}
