/*
 * Robolectric shadow of TrafficStats whose per-uid receive and transmit counters come from a
 * static map that tests fill. The map outlives each test. A uid without an entry reads as
 * UNSUPPORTED, the value the real API gives for counters it cannot report.
 */
package com.taltevo.guard;

import android.net.TrafficStats;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/** Per-app byte counters, which Robolectric's TrafficStats leaves unsupported. */
@Implements(TrafficStats.class)
public class ShadowAppTraffic extends ShadowTrafficStats {
    /** uid to {rx, tx} bytes since boot. */
    public static final Map<Integer, long[]> BYTES = new ConcurrentHashMap<>();

    @Implementation
    protected static long getUidRxBytes(int uid) {
        long[] b = BYTES.get(uid);
        return b == null ? TrafficStats.UNSUPPORTED : b[0];
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        long[] b = BYTES.get(uid);
        return b == null ? TrafficStats.UNSUPPORTED : b[1];
    }
}
