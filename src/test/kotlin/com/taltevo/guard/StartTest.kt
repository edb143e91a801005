package com.taltevo.guard

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun bottomBarOpensEachTab() {
        rule.onNodeWithText("Estado rápido").assertExists()
        rule.onNodeWithText("Apps").performClick()
        rule.onNodeWithText("Catálogo de aplicaciones").assertExists()
        rule.onNodeWithText("Red").performClick()
        rule.onNodeWithText("Bloqueo por dominio (DNS)").assertExists()
        rule.onNodeWithText("Alertas").performClick()
        rule.onNodeWithText("Estado de permisos / servicios").assertExists()
    }
}
