/*
 * Adapts NotificationCompat.Builder to the NotificationBuilder interface. Each setter forwards to
 * the wrapped builder and returns this, so calls can be chained before build turns the accumulated
 * settings into a Notification.
 */
package com.zalsatec.mezmur;

import android.app.Notification;
import android.content.Context;
import android.support.v7.app.NotificationCompat;

import com.zalsatec.mezmur.interfaces.NotificationBuilder;

/**
 * Wrapper class for the {@link NotificationCompat} builder.
 */
public class V20Builder implements NotificationBuilder {

    /**
     * One builder per wrapper; every setter changes this same instance, and build reads whatever
     * has been set on it so far.
     */
    private NotificationCompat.Builder builder;

    public V20Builder(Context context) {
        builder = new NotificationCompat.Builder(context);
    }

    @Override
    public NotificationBuilder setWhen(long when) {
        builder.setWhen(when);
        return this;
    }

    @Override
    public NotificationBuilder setUsesChronometer(boolean b) {
        builder.setUsesChronometer(b);
        return this;
    }

    @Override
    public NotificationBuilder setSmallIcon(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /**
     * No media style is applied by this builder; the actions are ignored.
     */
    @Override
    public NotificationBuilder setMediaStyleActionsInCompactView(int... actionNumbers) {
        // Returns this so a chain of calls keeps working even though nothing is applied.
        return this;
    }

    @Override
    public Notification build() {
        return builder.build();
    }
}
