/*
 * Keeps up to 64 sender records keyed by sender id, each holding the latest advertisement, an
 * active flag and two timestamps, and every public method works on them under the instance lock.
 * Each public call first runs expiry against the injected clock: a record unseen for 10 seconds
 * turns inactive but stays in the map as history. accept classifies an advertisement as a new
 * sender, a new server instance, a newer revision or a repeat of the current revision, and it
 * reports only changes to what snapshot and size can see. snapshot and size count and return only
 * active records.
 */
package com.ixvetia.receiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure bounded LAN sender catalog with TTL and same-source replay protection. */
public final class SenderCatalog {
    /**
     * Inactive history records count toward this cap too, since they stay in the map until
     * evicted.
     */
    public static final int MAX_SENDERS = 64;
    /**
     * Once a sender has retired this many instance ids, every further instance change for that
     * sender is rejected.
     */
    public static final int MAX_RETIRED_INSTANCES_PER_SENDER = 64;
    public static final long TTL_MS = 10_000L;

    /** Monotonic time source. Negative values are rejected. */
    public interface Clock {
        long nowMs();
    }

    private static final class Record {
        SenderAdvertisement current;
        boolean active;
        long lastSeenMs;
        /**
         * Set to now on each acceptance, or to lastSeenMs + TTL when the record expires, so
         * inactive records are ordered by when they expired.
         */
        long lastTouchedMs;
        /**
         * An instance id in this set can never become current again for this sender, which blocks
         * replay of an older server instance's advertisements.
         */
        final Set<String> retiredInstanceIds = new HashSet<String>();
    }

    private final Clock clock;
    private final Map<String, Record> records = new HashMap<String, Record>();

    public SenderCatalog(Clock clock) {
        if (clock == null) throw new NullPointerException("clock");
        this.clock = clock;
    }

    /** @return true only if visible catalog state changed. */
    public synchronized boolean accept(SenderAdvertisement current) {
        if (current == null) return false;
        long now = checkedNow();
        // Expiry runs first so the decisions below see the active flags as of now; e.g. a
        // same-revision repeat arriving 12 s after the last one finds the record inactive and
        // reports it as reappeared.
        expireAt(now);

        Record record = records.get(current.senderId);
        if (record == null) {
            // At the cap, a new sender takes the slot of the longest-expired inactive record; if
            // every record is active nothing is evicted and the advertisement is dropped.
            if (records.size() >= MAX_SENDERS) evictOldestExpiredHistory();
            if (records.size() >= MAX_SENDERS) return false;
            record = new Record();
            record.current = current;
            record.active = true;
            record.lastSeenMs = now;
            record.lastTouchedMs = now;
            records.put(current.senderId, record);
            return true;
        }

        SenderAdvertisement stored = record.current;
        if (!stored.serverInstanceId.equals(current.serverInstanceId)) {
            // Revisions cannot be compared across server instances; retire the old instance id and accept
            // this instance, rejecting any instance id that was already retired.
            if (record.retiredInstanceIds.contains(current.serverInstanceId)) return false;
            if (record.retiredInstanceIds.size() >= MAX_RETIRED_INSTANCES_PER_SENDER) return false;
            record.retiredInstanceIds.add(stored.serverInstanceId);
            record.current = current;
            record.active = true; record.lastSeenMs = now; record.lastTouchedMs = now;
            return true;
        }
        // Same instance, older revision: a stale replay, dropped without refreshing lastSeenMs, so
        // it cannot keep a sender alive.
        if (current.revision < stored.revision) return false;
        if (current.revision == stored.revision) {
            // Equal revision with different content is rejected outright; identical content only
            // renews the timestamps and counts as a change just when the record had expired.
            if (!stored.samePayload(current)) return false;
            record.lastSeenMs = now;
            record.lastTouchedMs = now;
            boolean reappeared = !record.active;
            record.active = true;
            return reappeared;
        }
        // A higher revision from the same instance replaces the stored advertisement.
        record.current = current;
        record.active = true;
        record.lastSeenMs = now;
        record.lastTouchedMs = now;
        return true;
    }

    /** @return true if any previously visible sender expired. */
    public synchronized boolean expire() {
        return expireAt(checkedNow());
    }

    public synchronized List<SenderAdvertisement> snapshot() {
        expireAt(checkedNow());
        List<SenderAdvertisement> result = new ArrayList<SenderAdvertisement>();
        // Inactive records are left out of the result but stay in the map.
        for (Record record : records.values()) if (record.active) result.add(record.current);
        // Ordered by name ignoring case, then source address, then sender id; e.g. "alpha" sorts
        // before "Beta".
        Collections.sort(result, new Comparator<SenderAdvertisement>() {
            public int compare(SenderAdvertisement a, SenderAdvertisement b) {
                int by = a.senderName.compareToIgnoreCase(b.senderName);
                if (by != 0) return by;
                by = a.sourceIpv4.compareTo(b.sourceIpv4);
                return by != 0 ? by : a.senderId.compareTo(b.senderId);
            }
        });
        return Collections.unmodifiableList(result);
    }

    public synchronized int size() {
        expireAt(checkedNow());
        int count = 0;
        for (Record record : records.values()) if (record.active) count++;
        return count;
    }

    private boolean expireAt(long now) {
        boolean changed = false;
        for (Record record : records.values()) {
            // elapsed saturates when the clock reads earlier than lastSeenMs, so such a record
            // expires immediately instead of staying active.
            if (record.active && elapsed(now, record.lastSeenMs) >= TTL_MS) {
                record.active = false;
                // The expiry instant, not now, is recorded, so eviction order does not depend on
                // when the expiry pass happened to run.
                record.lastTouchedMs = expiryDeadline(record.lastSeenMs);
                changed = true;
            }
        }
        return changed;
    }

    private void evictOldestExpiredHistory() {
        String oldest = null;
        long lastTouchedMs = Long.MAX_VALUE;
        for (Map.Entry<String, Record> entry : records.entrySet()) {
            Record record = entry.getValue();
            // Only inactive records are candidates; with equal timestamps the first one in HashMap
            // iteration order is kept.
            if (!record.active && record.lastTouchedMs < lastTouchedMs) {
                lastTouchedMs = record.lastTouchedMs;
                oldest = entry.getKey();
            }
        }
        if (oldest != null) records.remove(oldest);
    }

    private long checkedNow() {
        long now = clock.nowMs();
        if (now < 0L) throw new IllegalStateException("monotonic clock returned negative time");
        return now;
    }

    private static long elapsed(long now, long previous) {
        // Example: now 5, previous 10 gives Long.MAX_VALUE, which is at least TTL_MS.
        return now < previous ? Long.MAX_VALUE : now - previous;
    }

    private static long expiryDeadline(long lastSeenMs) {
        // Saturating addition: a lastSeenMs within TTL_MS of Long.MAX_VALUE yields Long.MAX_VALUE
        // rather than wrapping negative.
        return lastSeenMs > Long.MAX_VALUE - TTL_MS ? Long.MAX_VALUE : lastSeenMs + TTL_MS;
    }
}
