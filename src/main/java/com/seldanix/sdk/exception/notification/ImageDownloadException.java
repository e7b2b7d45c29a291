/*
 * A checked exception NotificationBuilder.build can throw; NotificationHandler catches it, logs it
 * and shows nothing.
 */
package com.seldanix.sdk.exception.notification;

public class ImageDownloadException extends Exception {
    public ImageDownloadException(String message) {
        super(message);
    }
}
