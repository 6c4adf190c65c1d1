package com.beldavel.LLNotificationManager.customview;

import android.content.Context;
import android.widget.RemoteViews;

import com.beldavel.LLNotificationManager.LLLocalNotification;
import com.beldavel.LLNotificationManager.LLNotificationManager;
import com.beldavel.app.R;

/**
 * The background texture and the view icon behind the title and the text, in their colours.
 */
public class NotificationCustomBackgroundViewFactory implements INotificationCustomViewFactory {
    @Override
    public RemoteViews create(Context context, LLLocalNotification notification) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_custom_background);

        setImage(context, views, R.id.notification_background, notification.getViewBackgroundTextureName());
        setImage(context, views, R.id.notification_icon, notification.getViewIconName());

        views.setTextViewText(R.id.notification_title, notification.getTitle());
        views.setTextColor(R.id.notification_title, notification.getTitleHexColor());
        views.setTextViewText(R.id.notification_text, notification.getText());
        views.setTextColor(R.id.notification_text, notification.getTextHexColor());

        return views;
    }

    /**
     * A name that is empty or not found among the app's drawables leaves the view as it is.
     */
    private void setImage(Context context, RemoteViews views, int viewId, String drawableName) {
        if (drawableName == null || drawableName.isEmpty()) {
            return;
        }

        int drawableId = context.getResources().getIdentifier(drawableName, LLNotificationManager.DEFAULT_ICON_RES_TYPE, context.getPackageName());

        if (drawableId != 0) {
            views.setImageViewResource(viewId, drawableId);
        }
    }
}
