/*
 * Keeps one snapshot in private preferences: a JSON object keyed by package name holding rx and
 * tx, plus a save time. Each save replaces the previous snapshot. loadSnapshot returns the time
 * with a package-to-(rx, tx) map.
 */
package com.taltevo.guard.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Stores the last per-app rx/tx counters together with the time they were saved.
 */
class SnapshotStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("guard_snapshots", Context.MODE_PRIVATE)

    fun saveSnapshot(entries: List<AppEntry>) {
        val obj = JSONObject()
        entries.forEach {
            val e = JSONObject()
            e.put("rx", it.rxBytesSinceBoot)
            e.put("tx", it.txBytesSinceBoot)
            // Packages are JSON keys, so a later entry with the same package overwrites the
            // earlier one.
            obj.put(it.packageName, e)
        }
        // Both keys go in one edit, and apply persists them asynchronously.
        prefs.edit()
            .putString("last_snapshot", obj.toString())
            .putLong("last_snapshot_ts", System.currentTimeMillis())
            .apply()
    }

    fun loadSnapshot(): Pair<Long, Map<String, Pair<Long, Long>>> {
        // The time is 0 if nothing was ever saved.
        val ts = prefs.getLong("last_snapshot_ts", 0L)
        val raw = prefs.getString("last_snapshot", null) ?: return ts to emptyMap()
        return try {
            val obj = JSONObject(raw)
            val map = mutableMapOf<String, Pair<Long, Long>>()
            obj.keys().forEach { k ->
                val e = obj.getJSONObject(k)
                // Missing rx or tx fields read as 0.
                map[k] = e.optLong("rx", 0L) to e.optLong("tx", 0L)
            }
            ts to map
        } catch (_: Exception) {
            ts to emptyMap()
        }
    }
}
