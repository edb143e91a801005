/*
 * Supplies ready-made composable lambdas for a network screen: a heading, a sample-domain hint,
 * add and delete icons, a DNS log card and a trailing spacer. The card's column collects
 * DnsMonitorStore.events as state and refreshes a clock every five seconds. From the latest 200
 * events it ranks up to eight most-queried domains. It then lists the 40 final events in reverse
 * order, each with its time, relative age, up to three IPs and, if blocked, the reason.
 */
package com.taltevo.guard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltevo.guard.data.DnsMonitorStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Each lambda is held once in this object, so every caller receives the same instance.
 */
object ComposableSingletonsNetworkScreen {
    /**
     * The LazyItemScope receiver lets this heading be used directly as a lazy list item.
     */
    internal val header: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Red",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
    }

    internal val domainHint: @Composable () -> Unit = {
        Text(text = "ej. example.com")
    }

    internal val addDomainIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Agregar dominio"
        )
    }

    internal val deleteDomainIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Eliminar dominio"
        )
    }

    /**
     * The ColumnScope receiver matches a Card's content slot, which is how dnsLogCard uses
     * it.
     */
    internal val dnsLogColumn: @Composable ColumnScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(16.dp)
        ) {
            Text(
                text = "Monitoreo DNS (log)",
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Any new list emitted by DnsMonitorStore.events recomposes this column.
            val dnsState = DnsMonitorStore.events.collectAsState()
            // The clock is remembered so it survives recomposition, and each tick it receives
            // recomposes the relative ages below.
            val nowMillis =
                remember { mutableStateOf(System.currentTimeMillis()) }
            // Keeps the reference time current so the relative ages refresh.
            LaunchedEffect(Unit) {
                // The loop runs until this content leaves composition and its coroutine is
                // cancelled. It starts only once because the effect key is the constant Unit.
                while (true) {
                    nowMillis.value = System.currentTimeMillis()
                    delay(5000L)
                }
            }
            val dns = dnsState.value
            if (dns.isEmpty()) {
                Text(
                    text = "Sin datos aún. Activa la VPN local y navega un poco.",
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // This caps the work at 200 events; a shorter list is used whole.
                val last = dns.takeLast(200)
                // The ranking is recomputed only when `last` changes. Domains are lowercased, so
                // "Example.com" and "example.com" count as one domain with 2. sortedByDescending
                // is stable, so ties keep first-appearance order.
                val top = remember(last) {
                    last.groupBy { it.domain.lowercase() }
                        .map { (domain, events) -> domain to events.size }
                        .sortedByDescending { it.second }
                        .take(8)
                }
                if (top.isNotEmpty()) {
                    Text(
                        text = "Dominios más activos (por número de consultas)",
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    top.forEach { (domain, count) ->
                        Text(
                            text = "• $domain  ($count)",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                }
                // These are the final 40 entries of the capped list, shown from the last entry
                // backwards.
                for (event in last.takeLast(40).asReversed()) {
                    // Formatting is cached per timestamp, so clock ticks do not re-run the date
                    // formatter.
                    val time = remember(event.tsMillis) {
                        SimpleDateFormat(
                            "HH:mm:ss",
                            Locale.getDefault()
                        ).format(Date(event.tsMillis))
                    }
                    val nowVal = nowMillis.value
                    // Ages are clamped at zero, so a timestamp ahead of the clock shows "hace 0s".
                    // For example, now=125000 and ts=5000 give 120 s, which shows as "hace 2m",
                    // while 59 s shows as "hace 59s".
                    val secs = ((nowVal - event.tsMillis).coerceAtLeast(0L) / 1000).toInt()
                    val ago =
                        if (secs < 60) "hace ${secs}s" else "hace ${secs / 60}m"
                    // Only the first three IPs are shown, and the arrow is omitted when there are
                    // none.
                    val ipSuffix =
                        if (event.ips.isNotEmpty()) " → ${
                            event.ips.take(
                                3
                            ).joinToString(", ")
                        }" else ""
                    val icon = if (event.blocked) "⛔" else "✅"
                    Text(
                        text = "$icon $time ($ago)  ${event.domain}$ipSuffix",
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (event.blocked) {
                        Text(
                            text = "   ${event.reason}",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                }
            }
        }
    }

    /**
     * This wraps the DNS log column in a full-width Card as one lazy list item.
     */
    internal val dnsLogCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = dnsLogColumn
        )
    }

    /**
     * Adds 24 dp of space at the end of the list.
     */
    internal val footerSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
}
