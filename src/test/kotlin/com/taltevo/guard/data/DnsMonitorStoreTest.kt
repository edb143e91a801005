/*
 * Robolectric tests of the DnsMonitorStore singleton: its on-disk query log, its in-memory event
 * history, and the rule list it reads from and writes to shared preferences. The store's state
 * outlives each test, so tests first clear the log or reload preferences before asserting on it.
 */
package com.taltevo.guard.data

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevo.guard.app
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DnsMonitorStoreTest {
    @Test
    fun everyEventIsAppendedToTheLog() {
        DnsMonitorStore.clearLog(app)
        DnsMonitorStore.add(app, DnsEvent(1_000, "a.example", true, "Regla: a.example", listOf("192.0.2.1"), 3))
        DnsMonitorStore.add(app, DnsEvent(2_000, "b.example", false, ""))
        // Lines come back oldest first, one JSON object per event.
        val lines = DnsMonitorStore.readRecent(app)
        assertEquals(2, lines.size)
        val first = JSONObject(lines[0])
        // Each line stores the time under both "ts" and "tsMillis" and the reason under both
        // "rule" and "reason".
        assertEquals(listOf(1_000L, 1_000L), listOf(first.getLong("ts"), first.getLong("tsMillis")))
        assertEquals("a.example", first.getString("domain"))
        assertTrue(first.getBoolean("blocked"))
        assertEquals(listOf("Regla: a.example", "Regla: a.example"), listOf(first.getString("rule"), first.getString("reason")))
        // maxLines keeps the newest lines, and a negative count gives none.
        assertEquals(listOf(lines[1]), DnsMonitorStore.readRecent(app, maxLines = 1))
        assertEquals(emptyList<String>(), DnsMonitorStore.readRecent(app, maxLines = -1))

        DnsMonitorStore.clearLog(app)
        assertEquals(emptyList<String>(), DnsMonitorStore.readRecent(app))
    }

    @Test
    fun eventHistoryKeepsTheLatest200() {
        repeat(205) { DnsMonitorStore.add(app, DnsEvent(it.toLong(), "n$it.example", false, "")) }
        assertEquals(200, DnsMonitorStore.events.value.size)
        // 205 adds leave the newest 200, n5 to n204, in arrival order.
        assertEquals("n204.example", DnsMonitorStore.events.value.last().domain)
    }

    @Test
    fun savedRulesAreParsedCappedAndDeduplicated() {
        val prefs = app.getSharedPreferences("dns_monitor_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString(
            "custom_domains_json",
            """[{"domain":"HTTP://A.example/x","enabled":false,"paused":true}, "a.example", " ", "b.example:443", "c.example", "d.example"]"""
        ).putBoolean("dns_monitor_active", true).commit()
        DnsMonitorStore.load(app)
        assertTrue(DnsMonitorStore.active.value)
        // Traced: the object entry becomes a.example with its flags kept once scheme, path and
        // case are dropped. The plain a.example is then a duplicate and the blank entry is
        // skipped. b.example loses its port, and d.example falls outside the cap of three.
        assertEquals(
            listOf(DomainRule("a.example", false, true), DomainRule("b.example"), DomainRule("c.example")),
            DnsMonitorStore.customDomains.value
        )
        prefs.edit().putString("custom_domains_json", "{broken").commit()
        DnsMonitorStore.loadPrefs(app)
        // Unparseable JSON yields an empty rule list rather than an error.
        assertEquals(emptyList<DomainRule>(), DnsMonitorStore.customDomains.value)
    }

    @Test
    fun addingRules() {
        DnsMonitorStore.loadPrefs(app)
        assertFalse(DnsMonitorStore.addCustomDomain(app, " / "))
        assertTrue(DnsMonitorStore.addCustomDomain(app, "a.example"))
        // A duplicate in another case still returns true, yet adds no second rule.
        assertTrue(DnsMonitorStore.addCustomDomain(app, "A.EXAMPLE"))
        assertTrue(DnsMonitorStore.addCustomDomain(app, "b.example"))
        // Switching an unknown rule adds it while there is room.
        DnsMonitorStore.setCustomDomainEnabled(app, "c.example", false)
        // With three rules the list is full, so both d.example and the switched-on e.example are
        // left out.
        assertFalse(DnsMonitorStore.addCustomDomain(app, "d.example"))
        DnsMonitorStore.setCustomDomainEnabled(app, "e.example", true)
        assertEquals(listOf("a.example", "b.example", "c.example"), DnsMonitorStore.customDomains.value.map { it.domain })
        assertFalse(DnsMonitorStore.customDomains.value.last().enabled)
    }
}
