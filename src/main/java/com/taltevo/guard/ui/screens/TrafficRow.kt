package com.taltevo.guard.ui.screens

/** One per-app bandwidth row. */
internal data class TrafficRow(
    val label: String,
    val packageName: String,
    val rxBps: Long,
    val txBps: Long,
)
