package com.taltevo.guard.ui.screens

/** One package's summed memory use (PSS) in MB. */
data class MemRow(
    val appName: String,
    val pkg: String,
    val mb: Int,
)
