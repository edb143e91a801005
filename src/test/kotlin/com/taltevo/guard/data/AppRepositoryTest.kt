/*
 * Robolectric tests of AppRepository and RiskScoring against shadowed package, app-ops,
 * usage-stats and TrafficStats services. They pin how launchable apps are scored and ordered, and
 * how missing usage access and unsupported byte counters show up. They also pin how traffic
 * snapshots sort, and how permission scores add up and are capped.
 */
package com.taltevo.guard.data

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevo.guard.ShadowAppTraffic
import com.taltevo.guard.app
import com.taltevo.guard.grantUsage
import com.taltevo.guard.installApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowAppTraffic::class])
class AppRepositoryTest {
    @Test
    fun launchableAppsAreScoredAndSorted() {
        installApp("com.cam", "cam", 10_401, "android.permission.CAMERA", "android.permission.INTERNET")
        installApp("com.boot", "Boot", 10_402, "android.permission.RECEIVE_BOOT_COMPLETED")
        installApp("com.aaa", "Aaa", 10_403, "android.permission.CAMERA")
        // Only com.cam gets counters; the other uids read as UNSUPPORTED from the shadow.
        ShadowAppTraffic.BYTES[10_401] = longArrayOf(5_000, 700)
        grantUsage("com.cam" to 1_234_567L)
        val repo = AppRepository(app)
        assertTrue(repo.hasUsageAccess())

        val apps = repo.getLaunchableApps()
        // By score, then by label ignoring case.
        assertEquals(listOf("com.boot", "com.aaa", "com.cam", "com.taltevo.guard"), apps.map { it.packageName })
        val cam = apps.first { it.packageName == "com.cam" }
        assertEquals(AppEntry("com.cam", "cam", 10_401, 10, listOf("Permiso sensible: android.permission.CAMERA"), 5_000, 700, 1_234_567L), cam)
        // Unsupported counters read as 0, no recorded use as null.
        val boot = apps.first()
        assertEquals(Triple(15, 0L, null), Triple(boot.riskScore, boot.rxBytesSinceBoot, boot.lastTimeUsedMillis))
    }

    @Test
    fun usageAccessNeedsModeAllowed() {
        installApp("com.cam", "cam", 10_401)
        grantUsage("com.cam" to 1_234_567L)
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        val repo = AppRepository(app)
        assertFalse(repo.hasUsageAccess())
        // Stats were recorded, yet with the op back at MODE_DEFAULT no last-use time is read.
        assertTrue(repo.getLaunchableApps().all { it.lastTimeUsedMillis == null })
    }

    @Test
    fun trafficSnapshotKeepsUnsupportedAsNullAndSortsByTotal() {
        installApp("com.a", "A", 10_501)
        installApp("com.b", "B", 10_502)
        ShadowAppTraffic.BYTES[10_501] = longArrayOf(100, 0)
        ShadowAppTraffic.BYTES[10_502] = longArrayOf(50, 200)
        val snapshot = AppRepository(app).getAppsWithTraffic(max = 2)
        // Totals are 250 for com.b and 100 for com.a, so com.b comes first; max = 2 keeps both.
        assertEquals(listOf(TrafficAppSnapshot("com.b", "B", 50, 200), TrafficAppSnapshot("com.a", "A", 100, 0)), snapshot)
        // Without max the list also holds apps with no counters, which read as null and sort last.
        assertNull(AppRepository(app).getAppsWithTraffic().last().rxBytes)
    }

    @Test
    fun riskScoringRules() {
        assertEquals(0 to emptyList<String>(), RiskScoring.score(listOf("android.permission.INTERNET")))
        // A repeated permission counts every time but gives one reason.
        val (twice, reasons) = RiskScoring.score(listOf("android.permission.CAMERA", "android.permission.CAMERA"))
        assertEquals(20, twice)
        assertEquals(1, reasons.size)
        // Camera adds 10, as above, so SEND_SMS and SYSTEM_ALERT_WINDOW add 25 between them.
        assertEquals(35, RiskScoring.score(listOf("android.permission.SEND_SMS", "android.permission.CAMERA", "android.permission.SYSTEM_ALERT_WINDOW")).first)
        // The score tops out at 100 for eleven READ_SMS entries.
        assertEquals(100, RiskScoring.score(List(11) { "android.permission.READ_SMS" }).first)
    }
}
