/*
 * Launches MainActivity under Robolectric and walks the bottom bar, checking that the dashboard
 * opens first and that each tab click shows a heading that screen draws.
 */
package com.taltevo.guard

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun bottomBarOpensEachTab() {
        // The packaged resources carry the ids of the committed R.
        assertEquals("Taltevo Guard", rule.activity.getString(R.string.app_name))
        rule.onNodeWithText("Estado rápido").assertExists()
        // onNodeWithText needs exactly one match, so each click and check fails if its label
        // appears twice on the current screen.
        rule.onNodeWithText("Apps").performClick()
        rule.onNodeWithText("Catálogo de aplicaciones").assertExists()
        rule.onNodeWithText("Red").performClick()
        rule.onNodeWithText("Bloqueo por dominio (DNS)").assertExists()
        rule.onNodeWithText("Alertas").performClick()
        rule.onNodeWithText("Estado de permisos / servicios").assertExists()
    }
}
