/*
 * Keeps a log of recent fence hits, each pairing a Fence with the time it was recorded.
 * updateFence replaces any earlier hit of the same fence type, so each type appears at most once.
 * The query methods scan that one shared list to answer three kinds of question: whether a type,
 * lane or location was seen, how far a position is from the newest hit, and whether a fence counts
 * as expired.
 */
package com.pridatra.common.models;

import android.location.Location;

import java.util.ArrayList;

public class FenceHitLog {

    private ArrayList<FenceHit> list = new ArrayList<FenceHit>();

    public void updateFence (Fence fence) {

        // -1 means no hit of this fence type is logged yet; the loop stops at the first match.
        int idx = -1;

        for (FenceHit hit: list) {
            if (hit.fence.fenceType.equals(fence.fenceType)) {
                idx = list.indexOf(hit);
                break;
            }
        }

        // The old entry is removed before the new one is appended, so each type stays unique and
        // the newest hit ends up last; e.g. [A, B] followed by updateFence(A') gives [B, A'].
        if (idx >= 0)
            synchronized (list) {
                list.remove(idx);
            }

        FenceHit newHit = new FenceHit();
        // Wall-clock milliseconds; distanceFromLastFence and isFenceExpired compare against this
        // value.
        newHit.hitTime = System.currentTimeMillis();
        newHit.fence = fence;
        list.add(newHit);
    }

    private boolean hasSameFenceType (Fence fence) {

        boolean result = false;

        // The scan keeps going after a match; result only ever changes from false to true.
        for (FenceHit hit: list)
            if (hit.fence.fenceType.equals(fence.fenceType)) {
                result = true;
            }

        return result;
    }

    public boolean hasSameFenceLane (Fence fence) {
        boolean result = false;

        for (FenceHit hit: list)
            if (hit.fence.laneId == fence.laneId) {
                result = true;
            }

        return result;
    }

    /**
     * Hits whose locCode is null never match, even when fence.locCode is also null.
     */
    public boolean hasSameLocation (Fence fence) {

        boolean result = false;

        for (FenceHit hit: list)
            if ( (hit.fence.locCode != null) && hit.fence.locCode.equals(fence.locCode) ) {
                result = true;
            }

        return result;
    }

    public void remove (Fence fence) {

        // The loop runs over a copy so that removing from list does not break the iteration with a
        // ConcurrentModificationException; every hit of the matching type is removed.
        ArrayList<FenceHit> toRemove = (ArrayList<FenceHit>)list.clone();

        for (FenceHit hit: toRemove) {
            if (hit.fence.fenceType.equals(fence.fenceType)) {
                synchronized (list) {
                    list.remove(hit);
                }
            }
        }
    }

    /**
     * Picks the hit with the largest hitTime, then measures in metres from its fence centre to
     * now. The centre's x is passed as latitude and y as longitude. Returns 0 when the log is
     * empty.
     */
    public double distanceFromLastFence (Location now) {

        FenceHit lastHit = null;
        long lastHitTime = 0;

        for (FenceHit hit: list)
            if (hit.hitTime > lastHitTime) {
                lastHitTime = hit.hitTime;
                lastHit = hit;
            }

        float distance = 0;

        if (lastHit != null) {
            float[] results = new float[1];
            Location.distanceBetween(
                    lastHit.fence.getCenter().x, lastHit.fence.getCenter().y,
                    now.getLatitude(), now.getLongitude(),
                    results);

            distance = results[0];
        }

        return distance;
    }

    public boolean isFenceExpired (Fence fence) {

        // With nothing logged, every fence counts as expired.
        if (list == null || list.size() == 0)
            return true;

        if (hasSameFenceType(fence)) {

            long now = System.currentTimeMillis();

            for (FenceHit hit : list) {
                if (hit.fence.fenceType.equals(fence.fenceType)) {
                    // A hit of the same type at another location, or one older than the expiry time, counts as expired
                    if ((hit.fence.locCode != null) && !hit.fence.locCode.equals(fence.locCode))
                        return true;
                    // Uses the incoming fence's expiry, not the stored one's; e.g. with an expiry
                    // of 600000 ms, a hit 700000 ms old returns true.
                    if (now - hit.hitTime > fence.getExpiryTime())
                        return true;
                }
            }

            // Every hit of this type is at the same location and still within the expiry time.
            return false;
        }

        // No hit of this type is logged, so the fence is treated as expired.
        return true;
    }

    /**
     * No time window is applied: any bypass hit still in the log with the same non-null locCode
     * counts.
     */
    public boolean recentlyHitBypassFence (Fence fence) {
        for (FenceHit hit: list) {
            if (hit.fence.isBypass())
                if (hit.fence.locCode != null && hit.fence.locCode.equals(fence.locCode))
                    return true;
        }

        return false;
    }

    /**
     * The same test as recentlyHitBypassFence, applied to pull-in fences.
     */
    public boolean recentlyHitPullinFence (Fence fence) {
        for (FenceHit hit: list) {
            if (hit.fence.isPullin())
                if (hit.fence.locCode != null && hit.fence.locCode.equals(fence.locCode))
                    return true;
        }

        return false;
    }

    public int listSize()  {
        return list.size();
    }
}
