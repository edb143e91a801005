/*
 * Robolectric tests of SignalsRepository and SnapshotStore. SignalsRepository reports VPN
 * transport, enabled accessibility services, active device admins and developer options.
 * SnapshotStore persists per-package byte counters with a save time.
 */
package com.taltevo.guard.data

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevo.guard.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
class SystemStateTest {
    @Test
    fun signals() {
        // In a fresh environment every signal is off or empty.
        assertEquals(SystemSignals(false, emptyList(), emptyList(), false), SignalsRepository(app).getSignals())

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The value is split on colons and the blank entry between them is dropped, giving two
        // services.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a.pkg/.Svc: :b.pkg/.Other")
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Admins are reported in the flattened "package/class" form.
        shadowOf(dpm).setActiveAdmin(ComponentName("c.pkg", "c.pkg.Admin"))
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)

        assertEquals(
            SystemSignals(true, listOf("a.pkg/.Svc", "b.pkg/.Other"), listOf("c.pkg/c.pkg.Admin"), true),
            SignalsRepository(app).getSignals()
        )
    }

    @Test
    fun snapshots() {
        val store = SnapshotStore(app)
        // Before any save the store gives time 0 and an empty map.
        assertEquals(0L to emptyMap<String, Pair<Long, Long>>(), store.loadSnapshot())
        fun entry(pkg: String, rx: Long, tx: Long) = AppEntry(pkg, pkg, 1, 0, emptyList(), rx, tx, null)
        val before = System.currentTimeMillis()
        // Package a appears twice; its later entry, 5 and 6, is the one kept.
        store.saveSnapshot(listOf(entry("a", 1, 2), entry("b", 3, 4), entry("a", 5, 6)))
        val (ts, map) = store.loadSnapshot()
        assertEquals(true, ts >= before)
        assertEquals(mapOf("a" to (5L to 6L), "b" to (3L to 4L)), map)
        store.saveSnapshot(listOf(entry("c", 7, 8)))
        // A second save replaces the whole map rather than merging.
        assertEquals(mapOf("c" to (7L to 8L)), store.loadSnapshot().second)
    }
}
