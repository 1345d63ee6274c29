/*
 * Tracks free trials per feature and user by delegating to a ReviewUnlockLedger under keys of the
 * form "FEATURE:userId", e.g. "VOICE_PLAY:42". The wrapped store reports a stored 0, which
 * includes a key never written when the store defaults to 0, as state 1, so every new key starts
 * from that state.
 */
package com.example.zuizhongban.util;

public final class FreeTrialLedger {
    public enum Feature {
        CONVERSION,
        VOICE_PLAY,
        VOICE_SEND
    }

    private final ReviewUnlockLedger ledger;

    public FreeTrialLedger(final ReviewUnlockLedger.Store store) {
        ledger = new ReviewUnlockLedger(new ReviewUnlockLedger.Store() {
            @Override
            public int read(String key) {
                int state = store.read(key);
                return state == 0 ? 1 : state;
            }

            @Override
            public boolean write(String key, int state) {
                return store.write(key, state);
            }
        });
    }

    public boolean isAvailable(Feature feature, String userId) {
        return ledger.isAvailable(key(feature, userId));
    }

    public boolean isReserved(Feature feature, String userId) {
        return ledger.isReserved(key(feature, userId));
    }

    public ReviewUnlockLedger.Permit reserve(Feature feature, String userId) {
        return ledger.reserve(key(feature, userId));
    }

    private static String key(Feature feature, String userId) {
        return feature.name() + ":" + userId;
    }
}
