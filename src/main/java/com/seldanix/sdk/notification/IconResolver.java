package com.seldanix.sdk.notification;

import android.content.Context;

public final class IconResolver {
    private IconResolver() {
    }

    /**
     * The app's drawable of that name, 0 if there is none.
     */
    public static int resolve(Context context, String name) {
        // Empty names skip the lookup. getIdentifier also gives 0 when no drawable has that name.
        if (ValueChecks.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
