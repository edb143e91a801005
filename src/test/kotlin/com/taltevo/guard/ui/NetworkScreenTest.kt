/*
 * Checks the Red tab: the DNS log card, the custom domain rules and the traffic monitor. Data is
 * put into DnsMonitorStore or the traffic shadows before the tab opens. Rules edited on screen are
 * then read back from saved preferences with loadPrefs, so the test shows that what the screen
 * displays matches what is stored. The traffic test relies on the screen sampling the counters
 * again and turning each difference into a per-second rate.
 */
package com.taltevo.guard.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevo.guard.MainActivity
import com.taltevo.guard.ShadowAppTraffic
import com.taltevo.guard.app
import com.taltevo.guard.data.DnsEvent
import com.taltevo.guard.data.DnsMonitorStore
import com.taltevo.guard.installApp
import com.taltevo.guard.openTab
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowAppTraffic::class])
class NetworkScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The tab is one scrolling container, and cards further down are composed only once they are
     * scrolled to.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun logCardShowsTopDomainsAndNewestEventsFirst() {
        val now = System.currentTimeMillis()
        // Events are added oldest first, one second apart, and the first one carries four
        // addresses.
        DnsMonitorStore.add(app, DnsEvent(now - 3000, "a.log.test", false, "", listOf("192.0.2.1", "192.0.2.2", "192.0.2.3", "192.0.2.4")))
        // The domain count ignores case: a.log.test and A.log.test are counted together as 2 under
        // the lowercase name.
        DnsMonitorStore.add(app, DnsEvent(now - 2000, "A.log.test", false, ""))
        DnsMonitorStore.add(app, DnsEvent(now - 1000, "b.log.test", true, "Regla: log.test"))
        rule.openTab("Red")
        scrollTo("Monitoreo DNS (log)")
        rule.onNodeWithText("• a.log.test  (2)").assertExists()
        rule.onNodeWithText("• b.log.test  (1)").assertExists()
        rule.onNodeWithText("   Regla: log.test").assertExists()
        // Collects the text of every node that mentions .log.test; the log lines are the ones that
        // start with the blocked or allowed mark.
        val lines = rule.onAllNodesWithText(".log.test", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        val events = lines.filter { it.startsWith("⛔") || it.startsWith("✅") }
        // Newest first: the last-added b.log.test leads, then A.log.test, then a.log.test. Each
        // domain is cut out between the first ")  " and the next space.
        assertEquals(listOf("b.log.test", "A.log.test", "a.log.test"), events.map { it.substringAfter(")  ").substringBefore(" ") })
        assertEquals(true, events.last().endsWith("a.log.test → 192.0.2.1, 192.0.2.2, 192.0.2.3"))
    }

    @Test
    fun domainRules() {
        rule.openTab("Red")
        rule.onNodeWithText("Sin dominios agregados.").assertExists()
        rule.onNodeWithContentDescription("Agregar").assertIsNotEnabled()
        val field = rule.onNode(hasText("ej: twitter.com"))
        field.performTextInput("  HTTPS://Www.One.Example/path ")
        rule.onNodeWithContentDescription("Agregar").performClick()
        rule.onNodeWithText("Pausar/Detener www.one.example").assertExists()
        // Each successful add clears the field, so every new input starts from an empty field.
        for (d in listOf("two.example", "three.example")) {
            field.performTextInput(d)
            rule.onNodeWithContentDescription("Agregar").performClick()
        }
        // A fourth is refused and its text stays in the field.
        field.performTextInput("four.example")
        // At most three domains are kept, so with three added the add button is disabled.
        rule.onNodeWithContentDescription("Agregar").assertIsNotEnabled()
        rule.onNodeWithText("four.example").assertExists()

        // Pause button 1 belongs to two.example, the second of the three rules.
        rule.onAllNodesWithContentDescription("Pausar/Reanudar")[1].performScrollTo().performClick()
        rule.onNodeWithText("En pausa (no se aplica el bloqueo)").assertExists()
        // Switch 0 is the blockInstagram switch, so switch 2 is two.example's enable switch;
        // turning it off also disables that rule's pause button.
        rule.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[2].assertIsOff()
        rule.onAllNodesWithContentDescription("Pausar/Reanudar")[1].assertIsNotEnabled()
        rule.onAllNodesWithContentDescription("Eliminar")[0].performScrollTo().performClick()
        rule.onNodeWithText("Pausar/Detener www.one.example").assertDoesNotExist()
        // Switch 0 turns blockInstagram on, which is read back below.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()

        // What the tab shows is what is kept.
        DnsMonitorStore.loadPrefs(app)
        assertEquals(true, DnsMonitorStore.blockInstagram.value)
        assertEquals(
            listOf("two.example" to Pair(false, true), "three.example" to Pair(true, false)),
            DnsMonitorStore.customDomains.value.map { it.domain to Pair(it.enabled, it.paused) }
        )
    }

    @Test
    fun trafficMonitorShowsRatesPerSecond() {
        installApp("com.busy", "Busy", 10_200)
        // Per-app counters are keyed by the same number that was passed to installApp, with
        // received bytes first and sent bytes second.
        ShadowAppTraffic.BYTES[10_200] = longArrayOf(10_000, 1_000)
        ShadowTrafficStats.setTotalRxBytes(100_000)
        ShadowTrafficStats.setTotalTxBytes(50_000)
        rule.openTab("Red")
        scrollTo("Monitoreo de tráfico (estimado)")
        // The first sample only sets the baseline, so no rate is shown yet.
        rule.onNodeWithText("Sin actividad detectada aún. Prueba navegar/usar apps unos segundos.").assertExists()

        // The next one-second sample shows the change as a rate.
        ShadowAppTraffic.BYTES[10_200] = longArrayOf(11_536, 1_500)
        ShadowTrafficStats.setTotalRxBytes(102_048)
        ShadowTrafficStats.setTotalTxBytes(50_100)
        // Device totals grow by 2048 received and 100 sent bytes, giving 2.0 KB/s down and 100 B/s
        // up over one second. The app's counters grow by 1536 and 500 bytes, giving 1.5 KB/s and
        // 500 B/s. Rates below 1024 B/s stay in bytes.
        val device = "Dispositivo: ↓ ${String.format("%.1f", 2.0)} KB/s  ↑ 100 B/s"
        // Waits up to 3 s for the next sample to reach the screen.
        rule.waitUntil(3_000) { rule.onAllNodesWithText(device).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Busy").assertExists()
        rule.onNodeWithText("↓ ${String.format("%.1f", 1.5)} KB/s  ↑ 500 B/s").assertExists()
    }
}
