/*
 * Holds the fields of one local notification and converts them to and from a Bundle whose keys
 * carry a class-name prefix. The public constructor sets every field except the custom view
 * factory, which setCustomViewFactoryClass supplies, and derives the id from key, external id and
 * fire date. convertToBundle writes each field and skips a null fire date or factory. create reads
 * the fields back, so a round trip keeps the stored id instead of computing it again.
 */
package com.beldavel.LLNotificationManager;

import android.os.Bundle;

import com.beldavel.LLNotificationManager.customview.INotificationCustomViewFactory;

import java.util.Date;
import java.util.Objects;

/**
 * One day's alarm of a schedule. It travels in the alarm's extras (convertToBundle and create);
 * extras that hold none of its fields give a notification whose getters return null.
 */
public class LLLocalNotification {
    /**
     * The simple class name as prefix gives keys such as "LLLocalNotification.title", which keeps
     * these extras apart from other entries in the same Bundle.
     */
    private static final String PREFIX = LLLocalNotification.class.getSimpleName() + ".";
    private static final String KEY = PREFIX + "key";
    private static final String EXTERNAL_ID = PREFIX + "externalId";
    private static final String NOTIFICATION_ICON_NAME = PREFIX + "notificationIconName";
    private static final String VIEW_ICON_NAME = PREFIX + "viewIconName";
    private static final String VIEW_BACKGROUND_TEXTURE_NAME = PREFIX + "viewBackgroundTextureName";
    private static final String TITLE = PREFIX + "title";
    private static final String TITLE_HEX_COLOR = PREFIX + "titleHexColor";
    private static final String TEXT = PREFIX + "text";
    private static final String TEXT_HEX_COLOR = PREFIX + "textHexColor";
    private static final String FIRE_DATE = PREFIX + "fireDate";
    private static final String APP_BUNDLE_ID = PREFIX + "appBundleId";
    private static final String CUSTOM_VIEW_FACTORY_CLASS = PREFIX + "customViewFactoryClass";
    private static final String ID = PREFIX + "id";

    private String key;
    private String externalId;
    private String notificationIconName;
    private String viewIconName;
    private String viewBackgroundTextureName;
    private String title;
    private int titleHexColor;
    private String text;
    private int textHexColor;
    private Date fireDate;
    private String appBundleId;
    private Class<? extends INotificationCustomViewFactory> customViewFactoryClass;
    private int id;

    /**
     * Used only by create; any field it does not read stays null or zero.
     */
    private LLLocalNotification() {
    }

    /**
     * The id is the alarm's request code and the notification's id: each day's fire date gives
     * another.
     */
    public LLLocalNotification(
            String key, String externalId,
            String notificationIconName,
            String viewIconName,
            String viewBackgroundTextureName,
            String title, int titleHexColor,
            String text, int textHexColor,
            Date fireDate, String appBundleId
    ) {
        this.key = key;
        this.externalId = externalId;
        this.notificationIconName = notificationIconName;
        this.viewIconName = viewIconName;
        this.viewBackgroundTextureName = viewBackgroundTextureName;
        this.title = title;
        this.titleHexColor = titleHexColor;
        this.text = text;
        this.textHexColor = textHexColor;
        this.fireDate = fireDate;
        this.appBundleId = appBundleId;
        // Objects.hash accepts null arguments, so a null key or date still gives an id. As a
        // 32-bit hash, different inputs can produce the same value.
        this.id = Objects.hash(key, externalId, fireDate);
    }

    public static LLLocalNotification create(Bundle extras) {
        LLLocalNotification notification = new LLLocalNotification();

        // A null Bundle yields an empty notification instead of throwing: every String getter
        // returns null and both colours are zero.
        if (extras == null) {
            return notification;
        }

        notification.key = extras.getString(KEY);
        notification.externalId = extras.getString(EXTERNAL_ID);
        notification.notificationIconName = extras.getString(NOTIFICATION_ICON_NAME);
        notification.viewIconName = extras.getString(VIEW_ICON_NAME);
        notification.viewBackgroundTextureName = extras.getString(VIEW_BACKGROUND_TEXTURE_NAME);
        notification.title = extras.getString(TITLE);
        // Bundle.getInt returns 0 for a missing key, which as an ARGB colour is fully transparent
        // black.
        notification.titleHexColor = extras.getInt(TITLE_HEX_COLOR);
        notification.text = extras.getString(TEXT);
        notification.textHexColor = extras.getInt(TEXT_HEX_COLOR);
        // The date travels as epoch milliseconds and only when it was set, so a missing value
        // reads back as null rather than as the epoch.
        notification.fireDate = extras.containsKey(FIRE_DATE) ? new Date(extras.getLong(FIRE_DATE)) : null;
        notification.appBundleId = extras.getString(APP_BUNDLE_ID);
        // Taken as stored, not recomputed from key, external id and date.
        notification.id = extras.getInt(ID);

        // The factory travels as a class name. A name that cannot be loaded, or a class that does
        // not implement the interface (asSubclass throws), leaves the field null instead of
        // failing.
        String factoryClassName = extras.getString(CUSTOM_VIEW_FACTORY_CLASS);
        if (factoryClassName != null) {
            try {
                notification.customViewFactoryClass = Class.forName(factoryClassName).asSubclass(INotificationCustomViewFactory.class);
            } catch (Exception e) {
                notification.customViewFactoryClass = null;
            }
        }

        return notification;
    }

    public Bundle convertToBundle() {
        Bundle bundle = new Bundle();

        bundle.putString(KEY, key);
        bundle.putString(EXTERNAL_ID, externalId);
        bundle.putString(NOTIFICATION_ICON_NAME, notificationIconName);
        bundle.putString(VIEW_ICON_NAME, viewIconName);
        bundle.putString(VIEW_BACKGROUND_TEXTURE_NAME, viewBackgroundTextureName);
        bundle.putString(TITLE, title);
        bundle.putInt(TITLE_HEX_COLOR, titleHexColor);
        bundle.putString(TEXT, text);
        bundle.putInt(TEXT_HEX_COLOR, textHexColor);
        // Written only when set, so create can tell a missing date apart from time zero.
        if (fireDate != null) {
            bundle.putLong(FIRE_DATE, fireDate.getTime());
        }
        bundle.putString(APP_BUNDLE_ID, appBundleId);
        bundle.putInt(ID, id);
        // Only the name is written; create loads the class again with Class.forName.
        if (customViewFactoryClass != null) {
            bundle.putString(CUSTOM_VIEW_FACTORY_CLASS, customViewFactoryClass.getName());
        }

        return bundle;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getAppBundleId() {
        return appBundleId;
    }

    public String getNotificationIconName() {
        return notificationIconName;
    }

    public String getViewIconName() {
        return viewIconName;
    }

    public String getViewBackgroundTextureName() {
        return viewBackgroundTextureName;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleHexColor() {
        return titleHexColor;
    }

    public String getText() {
        return text;
    }

    public int getTextHexColor() {
        return textHexColor;
    }

    public Class<? extends INotificationCustomViewFactory> getCustomViewFactoryClass() {
        return customViewFactoryClass;
    }

    /**
     * The constructor never sets this field; without this call the bundle carries no factory name.
     */
    public void setCustomViewFactoryClass(Class<? extends INotificationCustomViewFactory> customViewFactoryClass) {
        this.customViewFactoryClass = customViewFactoryClass;
    }
}
