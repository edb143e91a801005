/*
 * Drives the Alertas tab of MainActivity under Robolectric and checks its status rows, its list of
 * the heaviest apps by memory and the high-RAM notification. Each test installs or grants what it
 * needs, then calls run to give ShadowProcessMemory a process list and a PSS value per pid, and
 * only then opens the tab, so the screen reads that data when it loads. Posted notifications are
 * read back from the shadowed NotificationManager.
 */
package com.taltevo.guard.ui

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevo.guard.MainActivity
import com.taltevo.guard.ShadowProcessMemory
import com.taltevo.guard.app
import com.taltevo.guard.grantUsage
import com.taltevo.guard.installApp
import com.taltevo.guard.openTab
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowProcessMemory::class])
class AlertsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each read fetches the shadow's current list of
     * posted notifications.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Runs processes given as name to PSS in MB. */
    private fun run(vararg processes: Pair<String, Int>) {
        // Clears PSS values left by an earlier call, so only the processes passed now have memory.
        ShadowProcessMemory.PSS_KB.clear()
        // Pids start at 100 and follow argument order, so the PSS map and the process infos agree;
        // for example, the third pair gets pid 102 and mb * 1024 KB.
        val infos = processes.mapIndexed { i, (name, mb) ->
            ShadowProcessMemory.PSS_KB[100 + i] = mb * 1024
            ActivityManager.RunningAppProcessInfo(name, 100 + i, null)
        }
        (org.robolectric.shadow.api.Shadow.extract<ShadowProcessMemory>(app.getSystemService(Context.ACTIVITY_SERVICE))).setProcesses(infos)
    }

    @Test
    fun statusRowsTopThreeAndTheRamAlert() {
        installApp("com.heavy", "Heavy", 10_300)
        grantUsage()
        // Heavy's main process (300) and its :remote process (50) should show as one 350 MB row;
        // com.zero has 0 MB.
        run("com.heavy" to 300, "com.heavy:remote" to 50, "com.b" to 200, "com.c" to 100, "com.d" to 20, "com.zero" to 0)
        rule.openTab("Alertas")
        rule.onNodeWithText("Acceso de uso").assertExists()
        rule.onAllNodesWithText("OK").assertCountEquals(1)
        rule.onAllNodesWithText("Pendiente").assertCountEquals(1)
        // Sub-processes add to their package, labels come from the package manager.
        rule.onNodeWithText("Heavy").assertExists()
        rule.onNodeWithText("350 MB").assertExists()
        rule.onNodeWithText("com.b").assertExists()
        rule.onNodeWithText("com.c").assertExists()
        // Only three packages are listed, so com.d, fourth at 20 MB, is left out.
        rule.onNodeWithText("com.d").assertDoesNotExist()
        // single() fails unless exactly one notification was posted, so the 350 MB package
        // triggers the alert once.
        val n = notifications.single()
        assertEquals("Alto consumo de RAM", n.extras.getString("android.title"))
        assertEquals("Heavy está usando ~350 MB", n.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun noAlertBelowTheThreshold() {
        // Alone at 349 MB, the package still shows on screen but posts nothing, so with the 350 MB
        // case above the alert starts at 350 MB.
        run("com.light" to 349)
        rule.openTab("Alertas")
        rule.onNodeWithText("349 MB").assertExists()
        assertEquals(0, notifications.size)
    }
}
