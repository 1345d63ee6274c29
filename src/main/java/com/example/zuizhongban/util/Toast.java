/*
 * Mirrors android.widget.Toast.makeText for text and string-resource messages, but passes the
 * application context when getApplicationContext returns one and otherwise the given context. The
 * duration constants are the platform values, so callers can switch to this class without other
 * changes.
 */
package com.example.zuizhongban.util;

import android.content.Context;

/** Creates toasts with the application context where one is available. */
public final class Toast {
    public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

    private Toast() {
    }

    public static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
        return android.widget.Toast.makeText(safeContext(context), text, duration);
    }

    public static android.widget.Toast makeText(Context context, int text, int duration) {
        return android.widget.Toast.makeText(safeContext(context), text, duration);
    }

    /**
     * A null application context falls back to the caller's context rather than passing null to
     * the platform toast.
     */
    private static Context safeContext(Context context) {
        Context application = context.getApplicationContext();
        return application != null ? application : context;
    }
}
