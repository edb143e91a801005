/*
 * Builds the app list for the guard UI. Each row pairs a launcher app with a permission-based risk
 * score from RiskScoring, per-UID byte counters from TrafficStats and, when usage access is
 * granted, a last-use time from UsageStatsManager. getLaunchableApps rebuilds every row on each
 * call. getAppsWithTraffic instead reuses a package/label/UID candidate list cached for up to a
 * minute and only rereads the byte counters. The two cache fields are written only by
 * getAppsWithTraffic.
 */
package com.taltevo.guard.data

import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.TrafficStats
import android.os.Build

class AppRepository(private val context: Context) {
    private var cachedTrafficCandidatesAt: Long = 0L
    private var cachedTrafficCandidates: List<Triple<String, String, Int>>? = null
    private val trafficCandidatesTtlMillis: Long = 60_000L
    private val pm = context.packageManager

    /**
     * Only MODE_ALLOWED counts as access, so MODE_DEFAULT or any other mode returns false; Android
     * Q and later use unsafeCheckOpNoThrow.
     */
    fun hasUsageAccess(): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.packageName
            )
        } else {
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.packageName
            )
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun getLaunchableApps(): List<AppEntry> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolved = pm.queryIntentActivities(intent, 0)

        // Consultar último uso por paquete (solo si hay acceso)
        val endTime = System.currentTimeMillis()
        val beginTime = endTime - 24L * 60 * 60 * 1000L // últimas 24h
        val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Without usage access the map stays empty, so every lastTimeUsedMillis is null; if the
        // query repeats a package, associateBy keeps the last one.
        val usageMap: Map<String, UsageStats> = if (hasUsageAccess()) {
            usageManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime)
                .associateBy { it.packageName } // paquete → UsageStats
        } else {
            emptyMap()
        }

        // An app with several launcher activities yields several ResolveInfo entries, and the
        // distinctBy after mapping keeps the first row per package. Rows then sort by riskScore
        // descending and lowercase label, so scores 7, 7, 3 with labels "b", "A", "c" order as A,
        // b, c.
        return resolved.mapNotNull { ri ->
            val packageName = ri.activityInfo?.packageName ?: return@mapNotNull null
            // A package whose ApplicationInfo lookup throws is dropped rather than failing the
            // whole list.
            val ai = try { pm.getApplicationInfo(packageName, 0) } catch (e: Exception) { return@mapNotNull null }
            val label = pm.getApplicationLabel(ai).toString()
            val uid = ai.uid
            val perms = getRequestedPermissions(packageName)
            val (score, reasons) = RiskScoring.score(perms)
            // A negative counter, meaning the count is unavailable, and zero both become 0L, so rx
            // and tx are never negative.
            val rx = TrafficStats.getUidRxBytes(uid).takeIf { it > 0 } ?: 0L
            val tx = TrafficStats.getUidTxBytes(uid).takeIf { it > 0 } ?: 0L

            // A zero or negative timestamp becomes null, the same as having no usage record.
            val lastUsed = usageMap[packageName]?.lastTimeUsed?.takeIf { it > 0 }

            AppEntry(
                packageName = packageName,
                label = label,
                uid = uid,
                riskScore = score,
                riskReasons = reasons,
                rxBytesSinceBoot = rx,
                txBytesSinceBoot = tx,
                lastTimeUsedMillis = lastUsed
            )
        }.distinctBy { it.packageName }
            .sortedWith(compareByDescending<AppEntry> { it.riskScore }.thenBy { it.label.lowercase() })
    }



    /**
     * Any lookup failure, or a package requesting nothing, yields an empty list for RiskScoring;
     * API 33+ uses the PackageInfoFlags overload.
     */
    private fun getRequestedPermissions(packageName: String): List<String> {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val pi = pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
                pi.requestedPermissions?.toList() ?: emptyList()
            } else {
                @Suppress("DEPRECATION")
                val pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                pi.requestedPermissions?.toList() ?: emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // --- Snapshot liviano de tráfico ---
    fun getAppsWithTraffic(max: Int = 12): List<TrafficAppSnapshot> {
        // The cache is reused while now − cachedAt ≤ 60,000 ms: built at t=0, a call at t=60,000
        // reuses it and one at t=60,001 rebuilds. An empty list is cached as well, since only null
        // forces a rebuild.
        val now = System.currentTimeMillis()
        val candidates = if (
            cachedTrafficCandidates != null &&
            (now - cachedTrafficCandidatesAt) <= trafficCandidatesTtlMillis
        ) {
            cachedTrafficCandidates
        } else {
            cachedTrafficCandidatesAt = now
            buildTrafficCandidates().also { cachedTrafficCandidates = it }
        }
        // Counters are reread on every call. Unlike getLaunchableApps, zero is kept here and only
        // negative values become null, which the sort counts as 0.
        return candidates.orEmpty()
            .map { (pkg, name, uid) ->
                TrafficAppSnapshot(
                    pkg,
                    name,
                    TrafficStats.getUidRxBytes(uid).takeIf { it >= 0 },
                    TrafficStats.getUidTxBytes(uid).takeIf { it >= 0 }
                )
            }
            .sortedByDescending { (it.rxBytes ?: 0L) + (it.txBytes ?: 0L) }
            .take(max)
    }

    /**
     * Candidates come from launcher activities, one per package. If that query throws or finds
     * nothing, all installed applications are used instead, and a failure there too gives an empty
     * list.
     */
    private fun buildTrafficCandidates(): List<Triple<String, String, Int>> {
        val launchables = try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            pm.queryIntentActivities(intent, 0)
                .mapNotNull { ri ->
                    val pkg = ri.activityInfo?.packageName ?: return@mapNotNull null
                    val app = try { pm.getApplicationInfo(pkg, 0) } catch (_: Exception) { return@mapNotNull null }
                    val name = pm.getApplicationLabel(app).toString()
                    Triple(pkg, name, app.uid)
                }
                .distinctBy { it.first }
        } catch (_: Exception) {
            emptyList()
        }
        if (launchables.isNotEmpty()) return launchables

        // Fallback robusto: apps instaladas si el query de launcher falla/no retorna nada.
        return try {
            pm.getInstalledApplications(0)
                .mapNotNull { app ->
                    val pkg = app.packageName ?: return@mapNotNull null
                    val name = pm.getApplicationLabel(app).toString()
                    Triple(pkg, name, app.uid)
                }
                .distinctBy { it.first }
        } catch (_: Exception) {
            emptyList()
        }
    }

}
