package com.zalsatec.mezmur.interfaces;

import android.app.Notification;

/**
 * A notification builder whose setters can be chained.
 */
public interface NotificationBuilder {
    NotificationBuilder setWhen(long when);

    NotificationBuilder setUsesChronometer(boolean b);

    NotificationBuilder setSmallIcon(int icon);

    NotificationBuilder setMediaStyleActionsInCompactView(int... actionNumbers);

    Notification build();
}
