/*
 * Connects the game activity to the QuickGameManager SDK. onCreate runs init, which builds the
 * KZPlatform bridge, starts the SDK with the product code from string resources, turns Firebase
 * analytics off and registers account-bind and Firebase messaging callbacks. onStart, onResume,
 * onPause, onStop, onDestroy and the permission and activity-result callbacks call the superclass
 * first and then forward the same event to sdkInstance, so init must have run before any of them.
 * A successful login fills KZPlatform's public mLoginState and mToken and then queues the native
 * login notice on the GL view; any other login result closes the activity.
 */
package com.android.yxzplatform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.zennobex.android.jgxcore.SimpleActivity;
import com.zennobex.android.yxzplatform.R;
import com.quickgame.android.sdk.QuickGameManager;
import com.quickgame.android.sdk.bean.QGRoleInfo;
import com.quickgame.android.sdk.bean.QGUserData;
import com.quickgame.android.sdk.firebase.HWFirebaseCallback;
import com.quickgame.android.sdk.model.QGUserHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class KZActivity extends SimpleActivity {
		
	/**
	 * Created in init and written by the login callback, so it is null until onCreate has run.
	 */
	KZPlatform	mYXZPlatform = null;
    /**
     * Singleton SDK handle assigned in init; every lifecycle forwarder below dereferences it.
     */
    QuickGameManager sdkInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Runs after the superclass set-up, so the bridge and SDK exist before any later callback
        // forwards to sdkInstance.
        init();
	}
	
    public void init() {
        Log.d("KZActivity", "===YXZJSActivity.Create");
		// The KZPlatform constructor registers the new instance with native code through
		// setJavaObject.
		mYXZPlatform = new KZPlatform(this);
        SampleSDKCallback sdkCallback = new SampleSDKCallback();
        sdkInstance = QuickGameManager.getInstance();
        // SampleSDKCallback receives the init, login and logout results for every later login
        // call, including the one made from KZPlatform.login.
        sdkInstance.init(this, getString(R.string.quick_game_product_code), sdkCallback);
        sdkInstance.getFirebaseManager(this).setAnalyticsEnable(false);
        // Called after init so the SDK sees this activity's create event.
        sdkInstance.onCreate(this);

        // Both bind callbacks have empty bodies, so closing the user center and changes to bound
        // accounts cause no action here.
        sdkInstance.setUserBindCallback(new QuickGameManager.QGUserBindCallback() {
            @Override
            public void onexitUserCenter() {
            }

            @Override
            public void onBindInfoChanged(String phone, boolean isMP_bindId, boolean isMP_bindPhone,
                                          boolean isEmail_bindId, boolean isEmail_bindEmail,
                                          boolean isFB_bindId, boolean isGoogle_bindId) {
            }
        });
        //add firebase callback
        sdkInstance.setFirbMsgCallback(this, new HWFirebaseCallback() {
            @Override
            public void onGetToken(boolean success, String token) {
                if (success) {
                    //token
                    Log.d("MainActivity", "token:" + token);
                } else {
                    //失败
                    Log.e("MainActivity", "获取token失败");
                }
            }

            @Override
            public void onNewToken(String token) {
                Log.d("MainActivity", "newToken:" + token);
            }

            @Override
            public void onMessageReceived(RemoteMessage remoteMessage) {
                // A data-only message has no notification part and shows nothing.
                if (remoteMessage.getNotification() == null) {
                    return;
                }
                Log.d("MainActivity", "body:" + remoteMessage.getNotification().getBody());
                // getClass gives the runtime class, so a subclass such as MainActivity is the one
                // reopened when the notification is tapped.
                Intent intent = new Intent(KZActivity.this, KZActivity.this.getClass());
                // Re-posts the push title and body as a local notification through the SDK's
                // Firebase manager.
                sdkInstance.getFirebaseManager(KZActivity.this).sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), intent);
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        sdkInstance.onStart(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        sdkInstance.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        sdkInstance.onPause(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        sdkInstance.onStop(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sdkInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sdkInstance.onDestroy(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkInstance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void finish() {
        super.finish();

    }

    /**
     * The result arrives asynchronously in SampleSDKCallback.onLoginFinished, not as a return
     * value.
     */
    public void callLogin() {
        sdkInstance.login(this);
    }

    /**
     * Takes a View so it can serve as a layout click handler; the view itself is not read.
     */
    public void callLogout(View view) {
        sdkInstance.logout(this);
    }

	/**
	 * Receives SDK results and pushes login state into mYXZPlatform, the object native code reads
	 * it from.
	 */
	private class SampleSDKCallback implements QuickGameManager.SDKCallback {
        @Override
        public void onLoginFinished(QGUserData userData, QGUserHolder holder) {
            // state code 1: login succeeded
            if (holder.getStateCode() == 1) {
                Log.e("yyyyyyyyyy===", "login success");
                mYXZPlatform.mLoginState = true;
                // Builds the token string, for example token "abc" and uid "42" give
                // {"token":"abc","UID":"42"}; if a put throws, whatever was added so far is still
                // stored.
                JSONObject	dataJsonObj = new JSONObject();
				try {
					dataJsonObj.put("token", userData.getToken());
					dataJsonObj.put("UID", userData.getUid());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mYXZPlatform.mToken = dataJsonObj.toString();
				
				// Submits an empty role object under the logged-in uid.
				QGRoleInfo roleInfo = new QGRoleInfo();
                sdkInstance.submitRoleInfo(userData.getUid(),roleInfo);
				// Queued on mGLView rather than called here, so nativeOnLoginFinish runs from that
				// view's event queue instead of the SDK callback thread.
				mMainApp.mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mYXZPlatform.OnLoginFinish(1);
                    }
                });
            } else {
                // Any state code other than 1 closes the activity.
                finish();
            }
        }

        @Override
        public void onInitFinished(boolean isSuccess) {
            // Runs whether or not init succeeded.
            sdkInstance.closeFloatView(KZActivity.this);
        }

        @Override
        public void onLogout() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Shows a confirm dialog, but still falls through to super.onKeyDown, so the default back
		// handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
            builder.setTitle("警告：");  
            builder.setMessage("本当にログアウトしますか？");
            
            builder.setNegativeButton("はい", new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int which) {  
                    finish();
                    // Ends the whole process, including the loaded native library, right after
                    // finishing the activity.
                    System.exit(0);
                }  
            }); 
            
            // A null listener just dismisses the dialog and keeps the game running.
            builder.setPositiveButton("いいえ", null);
            builder.show(); 
		}
		return super.onKeyDown(keyCode, event);
	}
}
