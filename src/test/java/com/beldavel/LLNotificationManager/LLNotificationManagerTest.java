/*
 * Robolectric tests for scheduling, firing and cancelling local notifications. Before each test,
 * the setup starts the activity, initialises the manager and marks the app's process as cached, so
 * fired alarms behave as if the app is in the background. The helpers schedule with fixed title
 * and text, fire one alarm and return every notification posted so far, and read the ids stored
 * under a key.
 */
package com.beldavel.LLNotificationManager;

import static com.beldavel.LLNotificationManager.LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey;
import static com.beldavel.LLNotificationManager.LLNotificationManager.LLNotificationInit;
import static com.beldavel.LLNotificationManager.LLNotificationManager.LLNotificationScheduleLocalNotification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.TestHost;
import com.beldavel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LLNotificationManagerTest {
    /**
     * Passed by name and loaded with Class.forName, so it must match the factory's fully qualified
     * class name.
     */
    private static final String FACTORY = "com.beldavel.LLNotificationManager.customview.NotificationCustomBackgroundViewFactory";
    /**
     * Rounded down to whole seconds because the date string has only second precision; the exact
     * trigger-time comparisons rely on this, e.g. 1,700,000,123,456 becomes 1,700,003,723,000.
     */
    private final long fireAt = (System.currentTimeMillis() / 1000 + 3600) * 1000;
    private LLActivity activity;

    @Before
    public void startInBackground() {
        activity = TestHost.startActivity();
        LLNotificationInit();
        // A cached importance makes the app appear to be in the background when alarms fire.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private List<ScheduledAlarm> schedule(String key, String icon, String viewIcon, String date, int days, String factory) {
        LLNotificationScheduleLocalNotification(key, "ext-" + key, icon, viewIcon, "", "Title " + key, 0xFFFFFFFF,
                "Text " + key, 0xFFEEEEEE, date, days, factory);
        // Returns every alarm scheduled so far across all keys, not only the ones from this call.
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private String date() {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(fireAt));
    }

    private List<Notification> fire(ScheduledAlarm alarm) {
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        TestHost.idle();
        // Cumulative: the list includes notifications posted by earlier fires in the same test.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private HashSet<String> storedIds(String key) {
        // The manager keeps a key's ids under "LLNotificationManager." plus the key. The set is
        // copied because the returned one must not be modified.
        return new HashSet<>(LLCustomPreferences.getStringSet(activity, "LLNotificationManager." + key, new HashSet<>()));
    }

    @Test
    public void schedulesOneAlarmADayAndFiringPostsTheNotification() {
        List<ScheduledAlarm> alarms = schedule("daily", "notification_icon", "", date(), 3, null);
        assertEquals(3, alarms.size());
        assertEquals(3, storedIds("daily").size());
        for (int day = 0; day < 3; day++) {
            // Day n fires n × 86,400,000 ms after the first, e.g. day 2 at fireAt + 172,800,000.
            assertEquals(fireAt + day * 86_400_000L, alarms.get(day).getTriggerAtMs());
        }

        Notification notification = fire(alarms.get(0)).get(0);
        assertEquals("Title daily", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text daily", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        // With no view icon and no factory, the standard layout is used, so contentView stays
        // null.
        assertNull(notification.contentView);
    }

    @Test
    public void aViewIconOrAFactoryClassGivesTheCustomView() {
        fire(schedule("icon", "notification_icon", "notification_icon", date(), 1, null).get(0));
        List<Notification> shown = fire(schedule("factory", "notification_icon", "", date(), 1, FACTORY).get(0));
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            assertEquals(R.layout.notification_custom_background, notification.contentView.getLayoutId());
        }
    }

    @Test
    public void nothingIsScheduledOrPostedWhenInputIsWrongOrTheKeyIsShown() {
        // A date not in MM/dd/yyyy HH:mm:ss is rejected before any alarm or id is stored.
        assertTrue(schedule("bad", "notification_icon", "", "2026-12-24 10:00", 3, null).isEmpty());
        assertTrue(storedIds("bad").isEmpty());

        // An icon name that is not among the drawables still schedules the alarm, but firing it
        // posts nothing.
        assertTrue(fire(schedule("noicon", "no_such_icon", "", date(), 1, null).get(0)).isEmpty());

        List<ScheduledAlarm> alarms = schedule("daily", "notification_icon", "", date(), 2, null);
        fire(alarms.get(0));
        // While the key's first notification is still shown, its second alarm posts nothing, so
        // the total stays 1.
        assertEquals(1, fire(alarms.get(1)).size());
        alarms = schedule("view", "notification_icon", "notification_icon", date(), 2, null);
        fire(alarms.get(0));
        // The same holds with a custom view: the first "view" alarm raises the total to 2 and the
        // second leaves it there.
        assertEquals(2, fire(alarms.get(1)).size());
    }

    @Test
    public void cancellingAKeyRemovesItsAlarmsAndIds() {
        schedule("daily", "notification_icon", "", date(), 3, null);
        // The returned list covers all keys: 3 "daily" alarms plus 1 "other".
        List<ScheduledAlarm> left = schedule("other", "notification_icon", "", date(), 1, null);
        assertEquals(4, left.size());
        LLNotificationCancelAllLocalNotificationWithKey("daily");
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Only the "other" key's alarm is left.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertTrue(storedIds("daily").isEmpty());
        // Cancelling one key leaves the other key's stored ids in place.
        assertNotNull(LLCustomPreferences.getStringSet(activity, "LLNotificationManager.other", null));
    }
}
