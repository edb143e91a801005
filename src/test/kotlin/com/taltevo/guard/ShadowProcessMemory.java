/*
 * Robolectric shadow of ActivityManager that answers process-memory queries from a static map of
 * pid to KB that tests fill.
 */
package com.taltevo.guard;

import android.app.ActivityManager;
import android.os.Debug;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** Per-process memory, which Robolectric's ActivityManager does not report. */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
    /** pid to total PSS in KB. */
    public static final Map<Integer, Integer> PSS_KB = new HashMap<>();

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] out = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            out[i] = new Debug.MemoryInfo();
            // The whole value goes into otherPss with the other fields left at zero; a pid missing
            // from the map reads as 0 KB, and results keep the order of pids.
            out[i].otherPss = PSS_KB.getOrDefault(pids[i], 0);
        }
        return out;
    }
}
