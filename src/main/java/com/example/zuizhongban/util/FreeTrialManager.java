/*
 * Gives app code one shared FreeTrialLedger backed by a SharedPreferences file, keyed by the
 * identity from ReviewUnlockManager. hasAvailable only reads; consume reserves a trial, calls
 * succeed on the returned permit and returns that result. With no identity both return false and
 * the ledger is not touched.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class FreeTrialManager {
    private static FreeTrialLedger ledger;

    private FreeTrialManager() {
    }

    /**
     * Synchronized so concurrent first calls build one instance; the application context is used
     * so the static field holds no shorter-lived context.
     */
    static synchronized FreeTrialLedger ledger(Context context) {
        if (ledger == null) {
            SharedPreferences preferences = context.getApplicationContext()
                    .getSharedPreferences("free_trials_v1", Context.MODE_PRIVATE);
            ledger = new FreeTrialLedger(new ReviewUnlockLedger.Store() {
                @Override
                public int read(String key) {
                    return preferences.getInt(key, 0);
                }

                @Override
                public boolean write(String key, int state) {
                    // commit() writes synchronously and returns whether it succeeded, giving write
                    // a real result.
                    return preferences.edit().putInt(key, state).commit();
                }
            });
        }
        return ledger;
    }

    public static boolean hasAvailable(Context context, FreeTrialLedger.Feature feature) {
        String userId = ReviewUnlockManager.identity();
        return userId != null && ledger(context).isAvailable(feature, userId);
    }

    public static boolean consume(Context context, FreeTrialLedger.Feature feature) {
        String userId = ReviewUnlockManager.identity();
        if (userId == null) {
            return false;
        }
        ReviewUnlockLedger.Permit permit = ledger(context).reserve(feature, userId);
        if (permit == null) {
            return false;
        }
        boolean succeeded = permit.succeed();
        if (!succeeded) {
            Log.e("FreeTrialManager", "无法保存免费体验次数，保留本次机会");
        }
        return succeeded;
    }
}
