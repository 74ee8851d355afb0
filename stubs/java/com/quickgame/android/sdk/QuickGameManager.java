// Stand-in for the QuickGame SDK's QuickGameManager, which cannot be had here: it signs in a
// local guest, leaves orders unpaid and answers on the main looper, as the real SDK would.
package com.quickgame.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.quickgame.android.sdk.bean.QGOrderInfo;
import com.quickgame.android.sdk.bean.QGRoleInfo;
import com.quickgame.android.sdk.bean.QGUserData;
import com.quickgame.android.sdk.firebase.HWFirebaseCallback;
import com.quickgame.android.sdk.firebase.HWFirebaseManager;
import com.quickgame.android.sdk.model.QGUserHolder;

import java.util.UUID;

/**
 * Keeps one shared instance until reset. init stores the callback and answers at once, while login
 * and pay post their answers to the main looper, so a caller sees them only once that looper runs.
 * login before init posts nothing, and pay reads setPayPaid's flag when called, not when the
 * answer runs. setFirbMsgCallback keeps the callback for deliverMessage, and the lifecycle, role
 * and user-center methods do nothing.
 */
public class QuickGameManager {

    public interface SDKCallback {
        void onLoginFinished(QGUserData userData, QGUserHolder holder);

        void onInitFinished(boolean isSuccess);

        void onLogout();
    }

    public interface QGUserBindCallback {
        void onexitUserCenter();

        void onBindInfoChanged(String phone, boolean isMP_bindId, boolean isMP_bindPhone,
                               boolean isEmail_bindId, boolean isEmail_bindEmail,
                               boolean isFB_bindId, boolean isGoogle_bindId);
    }

    public interface QGPaymentCallback {
        void onPaySuccess(String orderId, String goodsId, String message);

        void onPayFailed(String orderId, String goodsId, String message);

        void onPayCancel(String orderId, String goodsId, String message);
    }

    private static QuickGameManager instance;

    private final String guestUid = "guest-" + UUID.randomUUID();
    private SDKCallback sdkCallback;
    private HWFirebaseCallback firebaseCallback;
    private HWFirebaseManager firebaseManager;
    private boolean refuseLogin;
    private boolean payPaid;

    public static synchronized QuickGameManager getInstance() {
        if (instance == null) {
            instance = new QuickGameManager();
        }
        return instance;
    }

    /** Test hook: forgets the singleton, so the next getInstance() starts afresh. */
    public static synchronized void reset() {
        instance = null;
    }

    /** Test hook: when true, login answers with state code 0 and no user data. */
    public void setRefuseLogin(boolean refuse) {
        refuseLogin = refuse;
    }

    /** Test hook: when true, pay answers onPaySuccess instead of onPayFailed. */
    public void setPayPaid(boolean paid) {
        payPaid = paid;
    }

    /** Test hook: plays the push service handing a message to the kept firebase callback. */
    public void deliverMessage(RemoteMessage message) {
        if (firebaseCallback != null) {
            firebaseCallback.onMessageReceived(message);
        }
    }

    public void init(Activity activity, String productCode, SDKCallback callback) {
        sdkCallback = callback;
        callback.onInitFinished(true);
    }

    public void login(Activity activity) {
        final SDKCallback callback = sdkCallback;
        if (callback == null) {
            return;
        }
        final QGUserData userData;
        final QGUserHolder holder;
        if (refuseLogin) {
            userData = null;
            holder = new QGUserHolder(0);
        } else {
            userData = new QGUserData(guestUid, UUID.randomUUID().toString());
            holder = new QGUserHolder(1);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLoginFinished(userData, holder);
            }
        });
    }

    public void logout(Activity activity) {
        if (sdkCallback != null) {
            sdkCallback.onLogout();
        }
    }

    public void pay(Activity activity, QGOrderInfo order, QGRoleInfo roleInfo,
                    final QGPaymentCallback callback) {
        final String orderId = order.getProductOrderId();
        final String goodsId = order.getGoodsId();
        final boolean paid = payPaid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    callback.onPaySuccess(orderId, goodsId, "paid");
                } else {
                    callback.onPayFailed(orderId, goodsId, "payment is not available");
                }
            }
        });
    }

    public void submitRoleInfo(String uid, QGRoleInfo roleInfo) {
    }

    public void closeFloatView(Activity activity) {
    }

    public void enterUserCenter(Activity activity) {
    }

    public void setUserBindCallback(QGUserBindCallback callback) {
    }

    public void setFirbMsgCallback(Context context, HWFirebaseCallback callback) {
        firebaseCallback = callback;
    }

    public HWFirebaseManager getFirebaseManager(Context context) {
        if (firebaseManager == null) {
            firebaseManager = new HWFirebaseManager(context);
        }
        return firebaseManager;
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    }
}
