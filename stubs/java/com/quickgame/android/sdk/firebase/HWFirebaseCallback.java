// Stand-in for the QuickGame SDK's HWFirebaseCallback, which cannot be had here: push token
// and message callbacks.
package com.quickgame.android.sdk.firebase;

import com.google.firebase.messaging.RemoteMessage;

public interface HWFirebaseCallback {
    void onGetToken(boolean success, String token);

    void onNewToken(String token);

    void onMessageReceived(RemoteMessage remoteMessage);
}
