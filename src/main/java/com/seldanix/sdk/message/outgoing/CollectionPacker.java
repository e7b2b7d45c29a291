package com.seldanix.sdk.message.outgoing;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.notification.RandomIds;

public final class CollectionPacker {
    private CollectionPacker() {
    }

    /**
     * The value comes from RandomIds.generate(15) and overwrites anything already under that key.
     */
    public static final class Helper {
        /**
         * Gives the pack a new message id, as scheduleUpstream does.
         */
        public void addHeader(JsonBundle pack) {
            pack.put(Constants.resolve(""), RandomIds.generate(15));
        }
    }
}
