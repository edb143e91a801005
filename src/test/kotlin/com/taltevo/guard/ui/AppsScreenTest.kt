/*
 * Checks the Apps tab's per-app rows for recently used apps and the buttons in its top bar, using
 * two installed apps and the last-use times given to grantUsage. The rule's also block runs while
 * the test object is built, before the rule launches the activity, so the first load already sees
 * both apps and their usage. Each button's effect is read back from Robolectric: the package the
 * ActivityManager shadow was asked to send to the background, the next started activity, and
 * whether the activity is finishing.
 */
package com.taltevo.guard.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevo.guard.MainActivity
import com.taltevo.guard.app
import com.taltevo.guard.grantUsage
import com.taltevo.guard.installApp
import com.taltevo.guard.openTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>().also {
        installApp("com.spy", "Spy", 10_101)
        installApp("com.calm", "Calm", 10_102)
        val now = System.currentTimeMillis()
        // Spy was last used 2 minutes ago and Calm 2 hours ago, so only Spy falls inside the
        // recent window the test expects.
        grantUsage("com.spy" to now - 2 * 60_000, "com.calm" to now - 2 * 3_600_000)
    }

    /**
     * Matches a button by its content description only when a sibling node shows the app label,
     * which tells apart identical buttons on different rows.
     */
    private fun row(description: String, label: String) = hasContentDescription(description) and hasAnySibling(hasText(label))

    @Test
    fun rowButtonsOpenDetailsAndRemoveTheApp() {
        rule.openTab("Apps")
        // Only Spy was used in the last 10 minutes; closing it there drops it from both lists.
        rule.onNodeWithText("Último uso: hace 2 minutos").assertExists()
        // Several nodes can match Spy's close button, and the first one is clicked.
        rule.onAllNodes(row("Cerrar app", "Spy"))[0].performClick()
        rule.onNodeWithText("No se detectaron apps recientes (requiere Acceso de uso para mejor precisión).").assertExists()
        // Closing has two effects the test reads back: a background-kill request for com.spy and
        // an activity started with package:com.spy as its data.
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        assertEquals("com.spy", am.backgroundPackage)
        assertEquals("package:com.spy", shadowOf(app).nextStartedActivity.dataString)
        // Scrolls until the node with this app's own label is composed, so the count below also
        // covers rows further down the list.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Taltevo Guard"))
        rule.onAllNodesWithText("Spy").assertCountEquals(0)

        // Info opens the system app-details screen for that row's package.
        rule.onNode(row("Info", "Calm")).performClick()
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.calm", details.dataString)
    }

    @Test
    fun topBarButtons() {
        rule.openTab("Apps")
        rule.onNodeWithContentDescription("Noticias").performClick()
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://panel.example", link.dataString)
        rule.onNodeWithContentDescription("Info app").performClick()
        assertEquals("package:com.taltevo.guard", shadowOf(app).nextStartedActivity.dataString)
        // This button finishes the activity instead of starting anything.
        rule.onNodeWithContentDescription("Cerrar Vigia Shield").performClick()
        assertTrue(rule.activity.isFinishing)
    }
}
