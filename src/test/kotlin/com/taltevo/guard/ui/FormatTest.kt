/*
 * Checks formatBytes and formatTimeAgo directly, with no activity running.
 */
package com.taltevo.guard.ui

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FormatTest {
    /**
     * Builds the expected decimal with the default locale, so the assertions hold whatever the
     * decimal separator is.
     */
    private fun f(v: Double) = String.format("%.1f", v)

    @Test
    fun bytes() {
        // Negative sizes print as 0 B.
        assertEquals("0 B", formatBytes(-5))
        assertEquals("1023 B", formatBytes(1023))
        assertEquals("${f(1.5)} KB", formatBytes(1536))
        assertEquals("${f(1.0)} GB", formatBytes(1L shl 30))
        // TB is the largest unit.
        assertEquals("${f(2048.0)} TB", formatBytes(1L shl 51))
    }

    @Test
    fun timeAgo() {
        assertEquals("Sin dato (activa Acceso de uso)", formatTimeAgo(null))
        // Zero is handled like null and gives the no-data text.
        assertEquals("Sin dato (activa Acceso de uso)", formatTimeAgo(0))
        assertEquals("5 minutes ago", formatTimeAgo(System.currentTimeMillis() - 5 * 60_000))
    }
}
