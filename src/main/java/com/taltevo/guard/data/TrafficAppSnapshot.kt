/*
 * Holds one app's package, label and optional received and sent byte counts.
 */
package com.taltevo.guard.data

data class TrafficAppSnapshot(
    val packageName: String,
    val label: String,
    val rxBytes: Long?,
    val txBytes: Long?
)
