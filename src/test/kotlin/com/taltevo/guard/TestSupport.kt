/*
 * Helpers shared by the Robolectric tests. app is the test Application; installApp and grantUsage
 * set up the shadowed package, app-ops and usage-stats services before a repository reads them;
 * openTab drives the Compose bottom bar.
 */
package com.taltevo.guard

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Installs a launchable app that requests [permissions]. */
fun installApp(packageName: String, label: String, uid: Int, vararg permissions: String) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        this.packageName = packageName
        // The spread copies the vararg array; with none given, the app requests no permissions.
        requestedPermissions = arrayOf(*permissions)
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            this.uid = uid
        }
    })
    val main = ComponentName(packageName, "$packageName.Main")
    pm.addActivityIfNotPresent(main)
    // The MAIN/LAUNCHER filter is what makes the package show up in a query for launchable
    // activities.
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Taps a bottom-bar tab. */
fun ComposeTestRule.openTab(label: String) {
    // Matching clickability as well as text picks the bar item rather than a heading with the same
    // words.
    onNode(hasText(label) and hasClickAction()).performClick()
    // Waits until navigation and recomposition finish, so the following assertions see the new
    // screen.
    waitForIdle()
}

/** Grants usage access and records when each package was last used. */
fun grantUsage(vararg lastUsed: Pair<String, Long>) {
    val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    // Allows the usage-stats app op for this app's own uid and package.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
    val now = System.currentTimeMillis()
    for ((pkg, ts) in lastUsed) {
        usage.addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now).setLastTimeUsed(ts).build()
        )
    }
}
