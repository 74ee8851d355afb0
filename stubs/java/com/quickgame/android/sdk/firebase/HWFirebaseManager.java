// Stand-in for the QuickGame SDK's firebase manager, which cannot be had here: analytics is a
// no-op and sendNotification posts a plain Android notification.
package com.quickgame.android.sdk.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Each sendNotification posts under a new id, counting from 1 for each manager, so earlier
 * notifications stay; setAnalyticsEnable does nothing.
 */
public class HWFirebaseManager {
    private final Context context;
    private int nextId = 1;

    public HWFirebaseManager(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public void setAnalyticsEnable(boolean enable) {
    }

    @SuppressWarnings("deprecation")
    public void sendNotification(String title, String body, Intent intent) {
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(nextId++, notification);
    }
}
