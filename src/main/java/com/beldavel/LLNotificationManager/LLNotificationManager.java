/*
 * Schedules local notifications as exact alarms and posts them when the alarm broadcast comes back
 * to this receiver. The static entry points all go to one lazily created shared instance. That
 * instance parses the fire date and registers one alarm per repeated day, each with a broadcast
 * PendingIntent whose request code is the notification id. It also stores those ids in preferences
 * under the prefix plus the key, so cancellation can rebuild matching PendingIntents. onReceive
 * rebuilds the notification from the intent extras alone and posts it unless the app is in the
 * foreground or a notification with the same key is already shown. LLNotificationInit should run
 * first on Android O and later, because it creates the channel every posted notification uses.
 */
package com.beldavel.LLNotificationManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLNotificationManager.customview.INotificationCustomViewFactory;
import com.beldavel.LLNotificationManager.customview.NotificationCustomBackgroundViewFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LLNotificationManager extends BroadcastReceiver {
    private static final String TAG = LLNotificationManager.class.getSimpleName();
    /**
     * Resource type passed to getIdentifier when the notification icon name is resolved in
     * onReceive.
     */
    public static final String DEFAULT_ICON_RES_TYPE = "drawable";
    /**
     * Shared by init, which creates the channel, and by the builder in onReceive; on Android O and
     * later a notification whose channel was never created is not shown.
     */
    private static final String DEFAULT_CHANNEL_ID = "default_channel";
    private static final String DEFAULT_CHANNEL_NAME = "General";
    /**
     * Month first with a 24-hour clock, parsed in the default locale and time zone; paramDate must
     * use this pattern.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
    /**
     * daysRepeat below this schedules on the calling thread; at or above it scheduling moves to a
     * new thread.
     */
    private static final int MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC = 5;
    private static final boolean TEST = false;

    /**
     * Filled on first use by getPreferencesPrefix.
     */
    private String preferencesPrefix = "";
    private Object activity;

    public LLNotificationManager() {
        LLCustomDebug.logDebug(TAG, "Start LLNotificationManager");
    }

    public LLNotificationManager(Activity activity) {}

    /**
     * Holder class: the JVM creates the instance when getInstance first touches this class, and
     * class initialization is thread-safe.
     */
    private static class Singleton {
        private static final LLNotificationManager instance = new LLNotificationManager();

        private static LLNotificationManager getInstance() {
            return instance;
        }
    }

    private static LLNotificationManager getInstance() {
        return Singleton.getInstance();
    }
    private static LLNotificationManager instanceTest;
    /**
     * With this class name, the ids for key "daily" are stored under
     * "LLNotificationManager.daily".
     */
    private String getPreferencesPrefix() {
        if (preferencesPrefix.isEmpty()) {
            preferencesPrefix = LLNotificationManager.class.getSimpleName() + ".";
        }
        return preferencesPrefix;
    }

    /**
     * Needs LLActivity.getSelfInstance() to return a live activity, because init gets the
     * notification service from it.
     */
    public static void LLNotificationInit() {
        getInstance().init();
    }

    public static void LLNotificationScheduleLocalNotification(
            String key, String externalId,
            String notificationIconName,
            String viewIconName,
            String viewBackgroundTextureName,
            String title, int titleHexColor,
            String text, int textHexColor,
            String paramDate, int daysRepeat,
            String customViewFactoryClassName
    ) {
        Class<? extends INotificationCustomViewFactory> customViewFactoryClass = null;

        // A null name, a class that cannot be found, or one that does not implement
        // INotificationCustomViewFactory all throw here; the error is logged and the factory class
        // stays null.
        try {
            customViewFactoryClass = Class.forName(customViewFactoryClassName).asSubclass(INotificationCustomViewFactory.class);
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "Error while creating custom view factory. " + e.getLocalizedMessage());
        } finally {
            // The finally block schedules even when the lookup failed; a null factory class lets
            // the runnable pick the default view.
            getInstance().scheduleLocalNotification(
                    key,
                    externalId,
                    notificationIconName,
                    viewIconName,
                    viewBackgroundTextureName,
                    title,
                    titleHexColor,
                    text,
                    textHexColor,
                    paramDate,
                    daysRepeat,
                    customViewFactoryClass
            );
        }
    }

    public static void LLNotificationCancelAllLocalNotificationWithKey(String key) {
        getInstance().cancelLocalNotifications(key);
    }

    private void init() {
        Activity activity = getCurrentActivity();

        // Channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LLCustomDebug.logDebug(TAG, "Create notifications channel " + DEFAULT_CHANNEL_NAME);

            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        DEFAULT_CHANNEL_ID,
                        DEFAULT_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Every Context-dependent call except onReceive uses this activity.
     */
    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    private boolean isAppOnForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        boolean isOnForeground = false;

        String packageName = context.getPackageName();

        // Only a process whose name equals the package name counts, so other processes of the app
        // do not suppress notifications.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                LLCustomDebug.logDebug(TAG, "App on foreground. Notifications disabled");
                isOnForeground = true;
            }
        }

        return isOnForeground;
    }

    private boolean isNotificationActive(NotificationManager notificationManager, String key) {
        // getActiveNotifications needs Android M, so on older versions this always returns false
        // and duplicates are not suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

            for (StatusBarNotification notification : activeNotifications) {
                Bundle extras = notification.getNotification().extras;

                // Works because onReceive puts the alarm extras on every posted notification, so
                // LLLocalNotification.create can read the key back; key must not be null.
                if (key.equals(LLLocalNotification.create(extras).getKey())) {
                    LLCustomDebug.logDebug(TAG, "Notification with key " + key + " was active");
                    return true;
                }
            }
        }

        return false;
    }

    private void scheduleLocalNotification(
            final String key, final String externalId,
            final String notificationIconName,
            final String viewIconName,
            final String viewBackgroundTextureName,
            final String title, final int titleHexColor,
            final String text, final int textHexColor,
            final String paramDate, final int daysRepeat,
            final Class<? extends INotificationCustomViewFactory> customViewFactoryClass
    ) {
        final Date fireDate;

        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing, and parse ignores any text after a matching prefix.
            fireDate = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(paramDate);
        } catch (ParseException e) {
            LLCustomDebug.logDebug(TAG, "Invalid date: " + paramDate + ". Expected format: " + DATE_FORMAT);
            return;
        }

        LLCustomDebug.logDebug(TAG,
                "Set local notification for " + paramDate + ", with key - " + key + ", and id - " + externalId + ". Days repeat - " + daysRepeat
        );

        // Captured once so the runnable uses the same activity even when it runs on another
        // thread.
        final Activity activity = getCurrentActivity();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Date date = fireDate;
                // Starts from the ids already stored for this key, so scheduling again keeps
                // earlier alarms cancellable; a new set is built before ids are added.
                Set<String> localNotificationIds = new HashSet<>(
                        LLCustomPreferences.getStringSet(
                                activity,
                                getPreferencesPrefix() + key,
                                new HashSet<>()
                                )
                );

                // A daysRepeat of zero or less schedules nothing and writes the stored set back
                // unchanged; with 3 and a start time T, alarms are set for T, T plus 24 hours and
                // T plus 48 hours.
                for (int day = 0; day < daysRepeat; day++) {
                    LLLocalNotification localNotification = new LLLocalNotification(
                            key,
                            externalId,
                            notificationIconName,
                            viewIconName,
                            viewBackgroundTextureName,
                            title,
                            titleHexColor,
                            text,
                            textHexColor,
                            date,
                            activity.getPackageName()
                            );

                    // Priority is an explicit factory first, then the background factory if a view
                    // icon or background texture name is non-empty, otherwise none, and onReceive
                    // falls back to plain title and text.
                    if (customViewFactoryClass != null) {
                        localNotification.setCustomViewFactoryClass(customViewFactoryClass);
                    } else {
                        if (viewIconName != null && !viewIconName.contentEquals("")) {
                            localNotification.setCustomViewFactoryClass(NotificationCustomBackgroundViewFactory.class);
                        } else if (viewBackgroundTextureName != null && !viewBackgroundTextureName.contentEquals("")) {
                            localNotification.setCustomViewFactoryClass(NotificationCustomBackgroundViewFactory.class);
                        }
                    }

                    setLocalNotification(localNotification, date);
                    // The stored id is the same value setLocalNotification uses as the request
                    // code, which cancelLocalNotifications relies on.
                    localNotificationIds.add(String.valueOf(localNotification.getId()));
                    // Next occurrence one day later
                    date = new Date(date.getTime() + AlarmManager.INTERVAL_DAY);
                }

                // Written back after the loop, so a failure partway through stores none of this
                // call's ids.
                LLCustomPreferences.putStringSet(activity, getPreferencesPrefix() + key, localNotificationIds);
            }
        };

        // Fewer than 5 days runs on the caller's thread. With 5 or more, the work runs on a new
        // thread, so alarms and stored ids may not exist yet when this method returns.
        // Either way the stored ids are read and written under this instance's lock, as in
        // cancelLocalNotifications, so a schedule or cancel for the same key loses no ids.
        if (daysRepeat < MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC) {
            synchronized (this) { r.run(); }
        } else {
            new Thread(() -> { synchronized (this) { r.run(); } }).start();
        }
    }

    /**
     * Synchronized on the same instance as the scheduling runnable, so it never reads the id set
     * while a schedule is updating it.
     */
    private synchronized void cancelLocalNotifications(String key) {
        Activity activity = getCurrentActivity();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The intent carries no extras; PendingIntent matching ignores extras, so the same
        // component and request code find the alarm scheduled with extras.
        Intent intent = new Intent(getCurrentActivity(), LLNotificationManager.class);
        Set<String> localNotificationIds = LLCustomPreferences.getStringSet(
                activity,
                getPreferencesPrefix() + key,
                new HashSet<>()
        );

        for (String id : localNotificationIds) {
            // The stored ids are decimal strings made by String.valueOf, so they parse back to the
            // original request codes.
            PendingIntent sender = PendingIntent.getBroadcast(activity, Integer.valueOf(id), intent, 0);

            alarmManager.cancel(sender);
        }

        // Removing the set lets a later schedule for this key start empty; notifications already
        // posted stay visible.
        LLCustomPreferences.remove(activity, getPreferencesPrefix() + key);

        LLCustomDebug.logDebug(TAG, "Local notifications with 'key' has been canceled. Key: " + key);
    }

    private void setLocalNotification(LLLocalNotification localNotification, Date date) {
        Activity activity = getCurrentActivity();
        Intent intent = new Intent(activity, LLNotificationManager.class);
        intent.putExtras(
                localNotification.convertToBundle()
        );

        PendingIntent sender = PendingIntent.getBroadcast(activity, localNotification.getId(), intent, 0);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // From KitKat, plain set may be batched and delayed, so setExact keeps the requested time;
        // RTC_WAKEUP uses wall-clock time and wakes the device, and a time already past fires at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), sender);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), sender);
        }

        LLCustomDebug.logDebug(TAG, String.format(
                "Notification has been setted with id - %s (%s) and date - %s",
                localNotification.getExternalId(), localNotification.getId(),
                date
        ));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification;
        Bundle extras = intent.getExtras();

        LLLocalNotification localNotification = LLLocalNotification.create(extras);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The launch intent is built from this package name, so nothing is posted without it.
        if (localNotification.getAppBundleId() == null) {
            return;
        }

        // A skipped alarm is not retried; that day's notification is dropped.
        if (isAppOnForeground(context) || isNotificationActive(notificationManager, localNotification.getKey())) {
            return;
        }

        // Tapping the notification opens the app's launcher activity for the stored package.
        Intent notificationIntent = context
                .getPackageManager()
                .getLaunchIntentForPackage(localNotification.getAppBundleId());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one content
        // PendingIntent, updated to the latest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);

        // The notification is removed when tapped.
        builder.setAutoCancel(true);

        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT);

        boolean customViewBuilt = false;

        // The factory class needs a public no-argument constructor; any failure while building it
        // or its view is logged, and the plain form below is used.
        try {
            Class<? extends INotificationCustomViewFactory> customViewFactoryClass = localNotification.getCustomViewFactoryClass();

            if (customViewFactoryClass != null) {
                INotificationCustomViewFactory viewFactory = customViewFactoryClass.getConstructor().newInstance();
                builder.setContent(viewFactory.create(context, localNotification));
                customViewBuilt = true;
            }
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "Failed to get custom view factory class. " + e.getLocalizedMessage());
        }


        if (!customViewBuilt) {
            builder.setContentTitle(localNotification.getTitle());
            builder.setContentText(localNotification.getText());
            // The default sound is set only on the plain form.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        }

        // Both forms carry the alarm's extras, so isNotificationActive finds the key of either.
        builder.setExtras(extras);

        int notificationIconId = context
                .getResources()
                .getIdentifier(localNotification.getNotificationIconName(), LLNotificationManager.DEFAULT_ICON_RES_TYPE, context.getPackageName());

        // getIdentifier returns 0 when no drawable of that name exists in the package.
        if (notificationIconId != 0) {
            builder.setSmallIcon(notificationIconId);
        } else {
            LLCustomDebug.logDebug(TAG, String.format("Failed show notification with id %s. Icon not found in resource path: /%s/%s",
                    localNotification.getId(),
                    LLNotificationManager.DEFAULT_ICON_RES_TYPE,
                    localNotification.getNotificationIconName()
            ));

            // Android rejects a notification without a valid small icon, so nothing is posted in
            // that case.
            return;
        }

        notification = builder.build();
        // Posting with an id already shown replaces that notification.
        notificationManager.notify(localNotification.getId(), notification);
    }
}
