/*
 * Checks the dashboard that MainActivity shows first: the risk summary and gauge, the dialog of
 * high-risk apps, the top list's close button, the settings and catalogue shortcuts, the rotating
 * tips and the header buttons. Two apps are installed in the rule's also block, Spy with seven
 * permissions and Calm with none. The expected numbers follow the score arithmetic stated in the
 * first test: the three apps' scores are averaged, and the gauge shows the complement of that
 * average as a fraction.
 */
package com.taltevo.guard.ui

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevo.guard.MainActivity
import com.taltevo.guard.app
import com.taltevo.guard.installApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import android.app.ActivityManager
import android.content.Context
import android.provider.Settings

@RunWith(AndroidJUnit4::class)
class DashboardTest {
    // The apps are installed before the activity starts, so the first load sees them.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>().also {
        // For this set of permissions the test's arithmetic gives Spy a score of 75.
        installApp(
            "com.spy", "Spy", 10_101,
            "android.permission.SEND_SMS", "android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
            "android.permission.READ_CONTACTS", "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.SYSTEM_ALERT_WINDOW",
        )
        installApp("com.calm", "Calm", 10_102)
    }

    @Test
    fun summaryDialogsTopListAndShortcuts() {
        // This app, Spy (6 x 10 + 15 = 75) and Calm (0): average 25, so the gauge shows 75 % safe.
        rule.onNodeWithText("Apps instaladas: 3").assertExists()
        // Spy is the only app counted as high risk.
        rule.onNodeWithText("Apps de alto riesgo: 1").assertExists()
        // The average is (0 + 75 + 0) / 3 = 25, so the gauge holds (100 - 25) / 100 = 0.75 on a
        // 0..1 range.
        rule.onNodeWithText("Riesgo promedio: 25/100").assertExists()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.75f, 0f..1f))).assertExists()

        // The second Ver button opens a dialog expected to list Spy with its score and to leave
        // out Calm, whose score is zero.
        rule.onAllNodesWithText("Ver")[1].performClick()
        rule.onNodeWithText("Spy (75/100)").assertExists()
        rule.onNodeWithText("Calm (0/100)").assertDoesNotExist()
        rule.onNodeWithText("Cerrar").performClick()

        // The top list's first close button (after the header's) asks to close Spy and drops it.
        rule.onAllNodesWithContentDescription("Cerrar")[1].performScrollTo().performClick()
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        assertEquals("com.spy", am.backgroundPackage)
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.spy", details.dataString)
        // Spy's row is gone once the close request has been made.
        rule.onNodeWithText("Spy").assertDoesNotExist()

        rule.onNodeWithText("Abrir ajustes de la app").performScrollTo().performClick()
        assertEquals("package:com.taltevo.guard", shadowOf(app).nextStartedActivity.dataString)

        // Administrar leads to the catalogue screen.
        rule.onNodeWithText("Administrar").performScrollTo().performClick()
        rule.onNodeWithText("Catálogo de aplicaciones").assertExists()
    }

    @Test
    fun tipsRotateEveryFiveMinutes() {
        // The default tips address is unreachable here, so the fallback list shows.
        rule.onNodeWithText("Tip 1/5 (cambia cada 5 min)").performScrollTo()
        // Advancing the Compose test clock by five minutes and 100 ms crosses one rotation, so tip
        // 1 of 5 becomes tip 2 without real waiting.
        rule.mainClock.advanceTimeBy(5 * 60 * 1000L + 100)
        rule.onNodeWithText("Tip 2/5 (cambia cada 5 min)").assertExists()
    }

    @Test
    fun headerCloseAndBackgroundButtonsLeaveTheApp() {
        // Both buttons are clicked in turn, and finishing is checked only once at the end.
        rule.onNodeWithText("Ir a segundo plano").performClick()
        rule.onAllNodesWithContentDescription("Cerrar")[0].performClick()
        assertEquals(true, rule.activity.isFinishing)
    }
}
