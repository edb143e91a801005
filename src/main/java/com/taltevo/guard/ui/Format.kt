/*
 * Turns raw byte counts and timestamps into short display strings for the UI.
 */
package com.taltevo.guard.ui

import kotlin.math.log10
import kotlin.math.pow

fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val unit = 1024.0
    // exp is the base-1024 magnitude, capped at 4 (TB); e.g. 1536 bytes gives exp 1.
    val exp = (log10(bytes.toDouble()) / log10(unit)).toInt().coerceAtMost(4)
    if (exp == 0) return "$bytes B"
    // Unit prefix for KB, MB, GB, TB
    val pre = "KMGT"[exp - 1]
    // 1536 / 1024 = 1.5, printed as "1.5 KB" with the default locale's decimal separator.
    val value = bytes / unit.pow(exp)
    return String.format("%.1f %sB", value, pre)
}

fun formatTimeAgo(ts: Long?): String {
    // Null or non-positive timestamps show a hint to enable usage access.
    if (ts == null || ts <= 0) return "Sin dato (activa Acceso de uso)"
    val now = System.currentTimeMillis()
    return android.text.format.DateUtils.getRelativeTimeSpanString(ts, now, android.text.format.DateUtils.MINUTE_IN_MILLIS).toString()
}
