/*
 * Holds one app row: package, label, UID, risk score with reasons, traffic counters, last use.
 */
package com.taltevo.guard.data

data class AppEntry(
    val packageName: String,
    val label: String,
    val uid: Int,
    val riskScore: Int,
    val riskReasons: List<String>,
    val rxBytesSinceBoot: Long,
    val txBytesSinceBoot: Long,
    val lastTimeUsedMillis: Long?
)
