/*
 * A checked exception BundleConverter.toMap throws for a value it can't send as text.
 */
package com.seldanix.sdk.notification;

public class BundleException extends Exception {
    public BundleException(String message) {
        super(message);
    }
}
