/*
 * Abstract base whose subclasses build an Android Notification, possibly failing with
 * ImageDownloadException.
 */
package com.seldanix.sdk.notification;

import android.app.Notification;

import com.seldanix.sdk.exception.notification.ImageDownloadException;

public abstract class NotificationBuilder {
    public abstract Notification build() throws ImageDownloadException;
}
