package com.beldavel.LLNotificationManager.customview;

import android.content.Context;
import android.widget.RemoteViews;

import com.beldavel.LLNotificationManager.LLLocalNotification;

/**
 * Builds a notification's custom view. Implementations need a public no-argument constructor:
 * onReceive creates them by class.
 */
public interface INotificationCustomViewFactory {
    RemoteViews create(Context context, LLLocalNotification notification);
}
