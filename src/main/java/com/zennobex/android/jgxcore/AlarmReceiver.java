/*
 * Turns an alarm broadcast into a status-bar notification when the app is not running. onReceive
 * reads the message, sound, entry class and package from the intent extras, clears existing
 * notifications and builds one whose tap launches the entry class as a launcher intent. Icons,
 * sound and layout are looked up by resource name in the given package. API 11 and later use
 * Notification.Builder; older versions fill a Notification by hand with a custom RemoteViews
 * layout.
 */
package com.zennobex.android.jgxcore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * While true, onReceive returns at once and shows nothing.
	 */
	public static boolean mAppRunning = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (mAppRunning) return;
		Bundle b = intent.getExtras();
		String m = b.getString("message");
		b.getString("desc");
		String s = b.getString("sound");
		String e = b.getString("entry");
		String pkg = b.getString("package");
		
		// Both the message and the entry class name are required; otherwise the broadcast is
		// ignored.
		if (m != null && e != null) {

			NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.cancelAll(); // 未読通知を全削除
			
			// The entry extra is a class name resolved inside this context's package.
			Intent i = new Intent().setClassName(context, e);
			i.setAction("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			PendingIntent p = PendingIntent.getActivity(context, 0, i, 0);
			
			Notification n = null;
			
			// 0 means no icon found, either from getIdentifier or because the lookup threw.
			int iconId = 0;
			try { // 通知用アイコン画像を取得、なければ"icon"を使う
				iconId = context.getResources().getIdentifier("icon_notification", "drawable", pkg);
			} catch (Exception ex) {}
			if (iconId == 0) {
				try {
					iconId = context.getResources().getIdentifier("icon", "drawable", pkg);
				} catch (Exception ex) {}
			}
			
			// Stays empty when the app has no label resource.
			String appLabel = "";
			try {
				if (context.getApplicationInfo().labelRes != 0) {
					appLabel = context.getResources().getString(context.getApplicationInfo().labelRes);
				}
			} catch (Exception ex) {}
			
			boolean isHoneycomb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
			if (isHoneycomb) { // Android3.0以降の通知
				Notification.Builder b2 = new Notification.Builder(context)
					.setContentTitle(appLabel)
					.setContentText(m)
					.setSmallIcon(iconId)
					.setContentIntent(p)
					;
				if (TextUtils.isEmpty(s)) {
					b2.setDefaults(Notification.DEFAULT_ALL);
				}
				else {
					b2.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
					b2.setSound(Uri.parse(String.format("android.resource://%s/raw/%s", pkg, getNameWithoutExt(s))));
				}
				b2.setAutoCancel(true);
				// getNotification is the pre-API-16 build call on Notification.Builder.
				n = b2.getNotification();
			}
			else {
				n = new Notification();
				n.icon = iconId;
				n.contentIntent = p;
				if (TextUtils.isEmpty(s)) {
					n.defaults = Notification.DEFAULT_ALL;
				}
				else {
					n.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
					n.sound = Uri.parse(String.format("android.resource://%s/raw/%s", pkg, getNameWithoutExt(s)));
				}
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				
				try {
			        RemoteViews contentView = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("notification", "layout", pkg));
			        contentView.setImageViewResource(context.getResources().getIdentifier("notification_app_icon", "id", pkg), iconId); // アプリアイコン
			        contentView.setTextViewText(context.getResources().getIdentifier("notification_message", "id", pkg), appLabel); // アプリ名
			        contentView.setTextViewText(context.getResources().getIdentifier("notification_description", "id", pkg), m); // プッシュ通知
			        n.contentView = contentView;
				} catch (Exception ex) { n = null; } // viewの取得に失敗したときは通知しない
			}
			// A fixed id, so each new alarm notification replaces the previous one.
			if (n != null)
			mgr.notify(0x12345678, n);
		}
	}
	
	/**
	 * Drops the text after the last dot, for example "a.b.wav" gives "a.b"; a name without a dot
	 * is returned unchanged.
	 */
	static String getNameWithoutExt(String s) {
		int i = s.lastIndexOf('.');
		if (-1!=i) {
			return s.substring(0, i);
		}
		return s;
	}
}
