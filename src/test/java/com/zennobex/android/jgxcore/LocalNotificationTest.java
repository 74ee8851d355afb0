/*
 * Tests that the engine schedules local notifications and that the alarm delivers them. Engine
 * calls run on the GL thread through GameHost.onGL. The results are then read from three places:
 * Robolectric's shadow alarm manager, the key list the app keeps in its files folder, and the
 * notification manager. An alarm is fired by passing the intent saved in its PendingIntent
 * straight to a new AlarmReceiver. savedKeys depends on that file's layout: an int count, then
 * four UTF strings per entry, with the key first.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telnolor.android.m5jp.GameHost;
import com.telnolor.android.m5jp.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications, as the engine schedules them and the alarm delivers them. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    @Test
    public void alarmPostsTheMessageOnlyWhileTheAppIsNotRunning() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch();
        MainActivity activity = controller.get();
        JNIApp app = JNIApp.sharedInstance();
        long before = System.currentTimeMillis();
        // The interval is in seconds. Taking `before` ahead of the call means 60 should give a
        // trigger near before + 60000 ms, and the check allows 2000 ms of slack.
        GameHost.onGL(app, () -> app.scheduleLocalByInterval(60, "Come back", "daily", "", "", ""));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - before - 60000) < 2000);
        assertEquals(List.of("daily"), savedKeys(activity));
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The same intent is delivered twice. While the activity still has window focus, the
        // receiver posts nothing. Only after focus is lost does it post the notification.
        new AlarmReceiver().onReceive(activity.getApplicationContext(), fired);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        controller.windowFocusChanged(false);
        new AlarmReceiver().onReceive(activity.getApplicationContext(), fired);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("M5", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(com.telnolor.android.m5jp.R.drawable.icon, shown.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancelling by key removes the alarm and also that key's entry from the saved list, so
        // the file ends with a count of zero.
        GameHost.onGL(app, () -> app.cancelLocal("daily"));
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(List.of(), savedKeys(activity));
    }

    @Test
    public void listOutlivesTheAppAndCancelAllEmptiesIt() throws Exception {
        ActivityController<MainActivity> first = GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        // The target is two hours ahead; for example, 10:15:30 becomes 12:15:30. The year is
        // passed minus 1900, and the month stays zero-based as Calendar returns it.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        GameHost.onGL(app, () -> {
            app.scheduleLocalByDate(at.get(Calendar.YEAR) - 1900, at.get(Calendar.MONTH), at.get(Calendar.DATE),
                    at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND),
                    "Lunch", "lunch", "", "", "");
            app.scheduleLocalByInterval(30, "Tea", "tea", "", "", "");
        });
        MainActivity activity = first.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The 30-second alarm sorts first, so the dated one, two hours out, is expected at index 1
        // and within 2000 ms of the Calendar time.
        assertTrue(Math.abs(alarms.getScheduledAlarms().get(1).triggerAtTime - at.getTimeInMillis()) < 2000);
        // The first activity is fully torn down. The key list survives in the file for the next
        // launch to read.
        first.pause().stop().destroy();

        // The next start reads the list back, so it can cancel the alarms set before.
        ActivityController<MainActivity> second = GameHost.launch();
        JNIApp next = JNIApp.sharedInstance();
        GameHost.onGL(next, () -> next.cancelLocal("lunch"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The first activity's files folder is still read, since both launches share the app's
        // files directory.
        assertEquals(List.of("tea"), savedKeys(activity));
        GameHost.onGL(next, () -> next.cancelAllLocal());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        second.pause().stop().destroy();
        // Destroying the second activity after cancelAllLocal leaves the saved list empty rather
        // than restoring it.
        assertEquals(List.of(), savedKeys(activity));
    }

    @Test
    public void receiverNeedsMessageAndEntryAndPlaysTheNamedSound() throws Exception {
        // The app is launched and then torn down, so the receiver runs while the app is not in the
        // foreground and is expected to post.
        Context context = GameHost.launch().pause().stop().destroy().get().getApplicationContext();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This intent has a message and a package but no "entry" extra, so the receiver posts
        // nothing.
        Intent alarm = new Intent().putExtra("message", "Hi").putExtra("package", context.getPackageName());
        new AlarmReceiver().onReceive(context, alarm);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        new AlarmReceiver().onReceive(context, alarm.putExtra("entry", MainActivity.class.getName())
                .putExtra("sound", "bell.v2.ogg"));
        // Only the last extension of the sound name is dropped: "bell.v2.ogg" becomes raw/bell.v2.
        assertEquals("android.resource://" + context.getPackageName() + "/raw/bell.v2",
                shadowOf(notifications).getAllNotifications().get(0).sound.toString());
    }

    /**
     * Reads just the keys from the saved list and skips the other three strings of each entry. It
     * throws if the file is missing.
     */
    private static List<String> savedKeys(MainActivity activity) throws Exception {
        List<String> keys = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(
                new File(activity.getFilesDir(), "localpushnotification.dat")))) {
            // The count comes first; a count of zero or less yields an empty list.
            for (int i = in.readInt(); i > 0; --i) {
                keys.add(in.readUTF());
                in.readUTF();
                in.readUTF();
                in.readUTF();
            }
        }
        return keys;
    }
}
