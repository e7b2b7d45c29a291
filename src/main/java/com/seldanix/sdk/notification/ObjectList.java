package com.seldanix.sdk.notification;

import java.util.ArrayList;

public class ObjectList extends ArrayList<Object> {

    /**
     * @throws ClassCastException when the item is not a JsonBundle
     */
    public JsonBundle getBundle(int index) {
        return (JsonBundle) get(index);
    }

    /**
     * Throws ClassCastException when the item is not a String, like getBundle.
     */
    public String getString(int index) {
        return (String) get(index);
    }

    public String serialize() {
        // Bundles and nested lists inside are written as JSON too.
        return JsonBundle.toJsonValue(this).toString();
    }
}
