/*
 * Tracks a one-time unlock for each identity. Its state sits in a pluggable Store and moves from
 * unclaimed to available to consumed. grant moves an identity from 0 to 1. reserve hands out a
 * Permit for an available identity and records it in an in-memory set, so only one permit per
 * identity is outstanding. Permit.succeed writes the consumed state, while Permit.cancel only
 * releases the reservation and leaves the unlock available. Every state change runs while holding
 * the ledger's monitor.
 */
package com.example.zuizhongban.util;

import java.util.HashSet;
import java.util.Set;

/** Account scoped storage for the one-time market-review conversion unlock. */
public final class ReviewUnlockLedger {
    private static final int AVAILABLE = 1;
    private static final int CONSUMED = 2;

    /**
     * Durable one-time grant state moves through 0 -> 1 -> 2
     * (unclaimed, available, consumed).
     */
    public interface Store {
        int read(String identity);
        boolean write(String identity, int state);
    }

    private final Store store;
    /**
     * Reservations live only in memory, so they vanish with this instance while the store state
     * persists.
     */
    private final Set<String> reserved = new HashSet<>();

    public ReviewUnlockLedger(Store store) {
        this.store = store;
    }

    public synchronized boolean isClaimed(String identity) {
        return store.read(identity) != 0;
    }

    public synchronized boolean isAvailable(String identity) {
        return store.read(identity) == AVAILABLE;
    }

    public synchronized boolean isReserved(String identity) {
        return reserved.contains(identity);
    }

    public synchronized boolean grant(String identity) {
        // Only an unclaimed identity in state 0 can be granted; an available or consumed one
        // returns false without writing.
        return store.read(identity) == 0 && writeState(identity, AVAILABLE);
    }

    private boolean writeState(String identity, int state) {
        int previous = store.read(identity);
        if (store.write(identity, state)) return true;
        // After a failed write, the previous state is written back as a best-effort restore, and
        // the result of that restore is not checked.
        store.write(identity, previous);
        return false;
    }

    public synchronized Permit reserve(String identity) {
        // Returns null when the identity is not available or already has an outstanding permit;
        // Set.add returns false on a duplicate.
        if (store.read(identity) != AVAILABLE || !reserved.add(identity)) return null;
        return new Permit(identity);
    }

    public final class Permit {
        private final String identity;
        private boolean finished;

        private Permit(String identity) { this.identity = identity; }

        public boolean succeed() {
            synchronized (ReviewUnlockLedger.this) {
                if (finished) return false;
                boolean result = writeState(identity, CONSUMED);
                // finished and the reservation are cleared even when the write fails. A failed
                // succeed therefore cannot be retried with this permit, but the identity can be
                // reserved again.
                finished = true;
                reserved.remove(identity);
                return result;
            }
        }

        public void cancel() {
            synchronized (ReviewUnlockLedger.this) {
                if (!finished) {
                    finished = true;
                    reserved.remove(identity);
                }
            }
        }
    }
}
