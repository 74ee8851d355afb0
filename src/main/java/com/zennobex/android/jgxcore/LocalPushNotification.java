package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocalPushNotification {
    private final String kFileName = "localpushnotification.dat"; 
	
	private AlarmManager mAlarmManager = null;
	private Activity mMainActivity = null;
	
	Hashtable<String, Notification> mNotifications = new Hashtable<String, Notification>();
	
	public LocalPushNotification(Activity activity) {
		mMainActivity = activity;
		mAlarmManager = (AlarmManager)mMainActivity.getSystemService(android.content.Context.ALARM_SERVICE);
		load();
	}
	
	public void free(){
		save();
	}
	
	/**
	 * A field of -1 keeps the current time's value; the rest go through the deprecated Date
	 * setters, which take the year minus 1900 and a zero-based month. The target becomes whole
	 * seconds from now, so a time already past gives a negative interval that the other overload
	 * raises to 0, firing at once.
	 */
	public void scheduleLocal(int year, int month, int date, int hour, int miniute, int second, String todokey, String message, String desc, String sound, String userdata){
		Date now = new Date();
    	if(-1 != year) { now.setYear(year); }
    	if(-1 != month){ now.setMonth(month); }
    	if(-1 != date) { now.setDate(date); }
    	if(-1 != hour) { now.setHours(hour); }
    	if(-1 != miniute) { now.setMinutes(miniute); }
    	if(-1 != second) { now.setSeconds(second); }
		int interval = (int)((now.getTime() - System.currentTimeMillis()) / 1000);
		scheduleLocal(interval, todokey, message, desc, sound, userdata);
	}
	
	public void scheduleLocal(int interval, String todokey, String message, String desc, String sound, String userdata){
		cancelLocal(todokey);
		interval = Math.max(0, interval);
		
		Notification notification = new Notification();
		notification.mInterval = interval;
		notification.mTodoKey = todokey;
		notification.mMessage = message;
		notification.mDesc = desc;
		notification.mUserData = userdata;
		try {
			
			Bundle bundle = new Bundle();
			bundle.putString("todokey", notification.mTodoKey);
			bundle.putString("message", notification.mMessage);
			bundle.putString("desc", notification.mDesc);
			bundle.putString("sound", sound);
			bundle.putString("userdata", notification.mUserData);
			bundle.putString("entry", mMainActivity.getClass().getName());
			bundle.putString("package", mMainActivity.getPackageName());
			
			Intent itent = new Intent(mMainActivity.getApplicationContext(), AlarmReceiver.class);
			itent.putExtras(bundle);
			// Extras take no part in PendingIntent matching, so the category is what keeps alarms
			// with different keys from replacing one another under request code 0 and
			// FLAG_UPDATE_CURRENT.
			itent.addCategory(notification.mTodoKey);
			PendingIntent pending = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(), 0, itent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Seconds are multiplied by a long so large intervals do not overflow int
			// milliseconds.
			long firstTime = System.currentTimeMillis() + notification.mInterval * 1000L;
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, firstTime, pending);
			mNotifications.put(notification.mTodoKey, notification);
			save();
		} catch (Exception ex) {
		}
	}
	
	public void cancelLocal(String todokey) {
		Notification notification = mNotifications.get(todokey);
		if(notification != null) {
			cancelNotification(todokey);
			mNotifications.remove(todokey);
			save();
		}
	}
	
	public void cancelAllLocal() {
		Enumeration<Notification> enumeration = mNotifications.elements();
		if(enumeration != null) {
			while(enumeration.hasMoreElements()) {
				cancelNotification(enumeration.nextElement().mTodoKey);
			}
		}
        mNotifications.clear();
        save();
	}
	
	/**
	 * Builds an intent equal to the scheduling one so getBroadcast returns the matching
	 * PendingIntent for AlarmManager.cancel.
	 */
	private void cancelNotification(String todo) {
			try {
				Intent itent = new Intent(mMainActivity.getApplicationContext(), AlarmReceiver.class);
		        itent.addCategory(todo);

		        PendingIntent pending = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(), 0, itent, PendingIntent.FLAG_UPDATE_CURRENT);
		        mAlarmManager.cancel(pending);
			} catch (Exception ex) {
				// ignore
			}
	}
	
    /**
     * A missing or unreadable file leaves the map as it is; mInterval is not stored, so loaded
     * entries keep 0.
     */
    private void load() {
        File file = new File(mMainActivity.getFilesDir(), kFileName);
        try (DataInputStream ds = new DataInputStream(new FileInputStream(file))) {
            int count = ds.readInt();
            for(int i = 0; i < count; ++i) {
            	Notification notification = new Notification();
            	notification.mTodoKey = ds.readUTF();
            	notification.mMessage = ds.readUTF();
            	notification.mDesc = ds.readUTF();
            	notification.mUserData = ds.readUTF();
            	mNotifications.put(notification.mTodoKey, notification);
            }
            ds.close();
        } catch (Exception ex) {
            // ignore
        }
    }
    
    private void save() {
        File file = new File(mMainActivity.getFilesDir(), kFileName);
        try (DataOutputStream ds = new DataOutputStream(new FileOutputStream(file))) {
            // Layout is an int count followed, per entry, by four modified-UTF-8 strings in the
            // order key, message, description, user data; load reads them in the same order.
            ds.writeInt(mNotifications.size());
            Enumeration<Notification> e = mNotifications.elements();
            if(e != null) {
                while(e.hasMoreElements()) {
                	Notification notification = e.nextElement();
                    ds.writeUTF(notification.mTodoKey);
                    ds.writeUTF(notification.mMessage);
                    ds.writeUTF(notification.mDesc);
                    ds.writeUTF(notification.mUserData);
                }
            }
            ds.flush();
            ds.close();
        } catch (Exception ex) {
            // ignore
        }
    }

	class Notification {
        public int      mInterval = 0;
        public String   mTodoKey = "";
        public String   mMessage = "";
        public String   mDesc = "";
        public String   mUserData = "";
	}
}
