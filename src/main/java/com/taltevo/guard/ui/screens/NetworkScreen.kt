/*
 * Builds a Compose screen with two cards: one for DNS-based domain blocking and one that estimates
 * per-app and whole-device traffic. Block settings are read from DnsMonitorStore flows, and every
 * toggle, add, pause or remove writes back through DnsMonitorStore with the context. A
 * LaunchedEffect loop samples the TrafficStats totals and the AppRepository per-app byte counters
 * about once a second. It keeps the previous sample in remembered state and turns the differences
 * into the rates shown in the traffic card. The local VPN is started or stopped by sending action
 * intents to DnsMonitorVpnService, and the system consent screen is shown first when it is
 * required.
 */
package com.taltevo.guard.ui.screens

import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltevo.guard.data.AppRepository
import com.taltevo.guard.data.DnsMonitorStore
import com.taltevo.guard.vpn.DnsMonitorVpnService
import kotlinx.coroutines.delay
import kotlin.math.max

@Composable
fun NetworkScreen() {
    val ctx = LocalContext.current
    // Remembered so the polling loop below keeps using one AppRepository for as long as the screen
    // stays in composition, instead of getting a new one on each recomposition.
    val repo = remember { AppRepository(ctx) }
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once when the screen enters composition, not on recomposition,
    // so saved preferences are loaded into DnsMonitorStore a single time per visit.
    LaunchedEffect(Unit) {
        DnsMonitorStore.loadPrefs(ctx)
    }

    val blockInstagram by DnsMonitorStore.blockInstagram.collectAsState()
    val customDomains by DnsMonitorStore.customDomains.collectAsState()

    val domainInput = remember { mutableStateOf("") }

    // VPN permission launcher
    val vpnLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // No-op; user may still deny.
        }

    // --- Traffic monitoring state ---
    val traffic = remember { mutableStateOf<List<TrafficRow>>(emptyList()) }
    // Holds the bytes received between the last two device samples. Samples are taken about one
    // second apart, so the difference is shown as bytes per second. It stays 0 until a second
    // supported sample exists.
    val deviceRxBps = remember { mutableStateOf(0L) }
    val deviceTxBps = remember { mutableStateOf(0L) }

    // Maps a package name to its cumulative (rx, tx) counters from the previous poll. It is
    // replaced as a whole on each poll, so packages missing from the latest list lose their
    // baseline.
    val prevByPkg = remember { mutableStateOf<Map<String, Pair<Long, Long>>>(emptyMap()) }
    // Null until the first supported sample, so the first pass only records a baseline and
    // computes no rate.
    val prevDevice = remember { mutableStateOf<Pair<Long, Long>?>(null) }

    // Runs until the screen leaves composition. At that point the effect's coroutine is cancelled,
    // and delay is where the cancellation takes effect.
    LaunchedEffect(Unit) {
        while (true) {
            val totalRx = TrafficStats.getTotalRxBytes()
            val totalTx = TrafficStats.getTotalTxBytes()
            // UNSUPPORTED is an Int, so it is widened to compare against the Long totals. If
            // either total is unsupported, the device rates keep their last values and the
            // baseline is not moved forward.
            if (totalRx != TrafficStats.UNSUPPORTED.toLong() && totalTx != TrafficStats.UNSUPPORTED.toLong()) {
                prevDevice.value?.let { (prevRx, prevTx) ->
                    deviceRxBps.value = max(0L, totalRx - prevRx)
                    deviceTxBps.value = max(0L, totalTx - prevTx)
                }
                prevDevice.value = totalRx to totalTx
            }

            // A failing repository call yields an empty list for this tick. That also empties
            // nextPrev, so every app needs a fresh baseline on the next tick before it can show a
            // rate again.
            val apps = try {
                repo.getAppsWithTraffic()
            } catch (_: Exception) {
                emptyList()
            }
            val nextPrev = HashMap<String, Pair<Long, Long>>(apps.size)
            val rows = ArrayList<TrafficRow>()

            for (a in apps) {
                // Null counters count as 0, so an app that later reports real numbers shows its
                // whole total as one interval's delta.
                val rx = a.rxBytes ?: 0L
                val tx = a.txBytes ?: 0L
                nextPrev[a.packageName] = rx to tx

                // A package seen for the first time has no previous entry and produces no row
                // until the next poll.
                val before = prevByPkg.value[a.packageName]
                if (before != null) {
                    val dRx = max(0L, rx - before.first)
                    val dTx = max(0L, tx - before.second)
                    // Only apps that moved data during the interval become rows, so idle apps are
                    // left out of the list entirely.
                    if (dRx > 0 || dTx > 0) {
                        rows.add(
                            TrafficRow(
                                label = a.label,
                                packageName = a.packageName,
                                rxBps = dRx,
                                txBps = dTx
                            )
                        )
                    }
                }
            }
            prevByPkg.value = nextPrev
            // Orders rows by combined rate and keeps the top 20. Example: A with rx 300 and tx 0
            // totals 300, while B with rx 100 and tx 250 totals 350, so B is listed before A.
            traffic.value = rows.sortedByDescending { it.rxBps + it.txBps }.take(20)

            // The real interval also includes the time spent in getAppsWithTraffic, so each rate
            // is bytes per loop iteration, which is roughly one second.
            delay(1000)
        }
    }
    // --- End Traffic monitoring state ---

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { NetworkScreenHeader() }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Bloqueo por dominio (DNS)", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))

                    // Instagram block
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Pausar/Detener Instagram")
                            Text(
                                "Bloquea instagram.com y subdominios vía DNS.",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The switch shows the collected flow value. Toggling only calls the
                        // store, and the switch moves once the store's flow emits the new value.
                        Switch(
                            checked = blockInstagram,
                            onCheckedChange = { DnsMonitorStore.setBlockInstagram(ctx, it) }
                        )
                    }

                    Spacer(Modifier.height(12.dp))
                    Text("Dominios extra (máx 3)", fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = domainInput.value,
                            onValueChange = { domainInput.value = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("ej: twitter.com") },
                            singleLine = true
                        )
                        Spacer(Modifier.width(8.dp))
                        // Enabled only while fewer than 3 domains exist and the trimmed input is
                        // not blank. The raw, untrimmed text is passed to addCustomDomain, and the
                        // field is cleared only when it returns true, so rejected input stays
                        // editable.
                        IconButton(
                            onClick = {
                                val ok = DnsMonitorStore.addCustomDomain(ctx, domainInput.value)
                                if (ok) domainInput.value = ""
                            },
                            enabled = customDomains.size < 3 && domainInput.value.trim().isNotEmpty()
                        ) {
                            Icon(Icons.Filled.Add, contentDescription = "Agregar")
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    if (customDomains.isEmpty()) {
                        Text("Sin dominios agregados.", style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Rules are addressed by their domain string in every store call below,
                        // and idx is used only to decide where dividers go.
                        customDomains.forEachIndexed { idx, rule ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("Pausar/Detener ${rule.domain}")
                                    // The subtitle depends on paused alone. A rule that is
                                    // disabled but not paused still reads as blocking here, while
                                    // its switch is shown off.
                                    Text(
                                        if (rule.paused) "En pausa (no se aplica el bloqueo)"
                                        else "Bloquea ${rule.domain} y subdominios vía DNS.",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                Switch(
                                    checked = rule.enabled,
                                    onCheckedChange = {
                                        DnsMonitorStore.toggleCustomDomain(ctx, rule.domain, it)
                                    }
                                )
                                // Flips the paused flag for this domain. The button is disabled
                                // while the rule itself is switched off, so pausing only applies
                                // to enabled rules.
                                IconButton(
                                    onClick = {
                                        DnsMonitorStore.setCustomDomainPaused(ctx, rule.domain, !rule.paused)
                                    },
                                    enabled = rule.enabled
                                ) {
                                    Icon(
                                        if (rule.paused) Icons.Filled.PlayCircle else Icons.Filled.PauseCircle,
                                        contentDescription = "Pausar/Reanudar"
                                    )
                                }
                                // Delete is always available, whether the rule is enabled or
                                // paused.
                                IconButton(onClick = { DnsMonitorStore.removeCustomDomain(ctx, rule.domain) }) {
                                    Icon(Icons.Filled.Delete, contentDescription = "Eliminar")
                                }
                            }
                            // Draws a divider between rows but not after the last one. The same
                            // pattern is used in the traffic list.
                            if (idx != customDomains.lastIndex) Divider(Modifier.padding(vertical = 6.dp))
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Importante: esto funciona por DNS. Si una app usa IP directa o DNS cifrado (DoH/DoT), puede no bloquearse.",
                        style = MaterialTheme.typography.bodySmall
                    )

                    Spacer(Modifier.height(12.dp))

                    // VPN local con pausa (toggle)
                    val vpnRunning = remember { mutableStateOf(DnsMonitorVpnService.isRunning) }
                    // Sincroniza el estado en cada recomposición.
                    vpnRunning.value = DnsMonitorVpnService.isRunning

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("VPN local (DNS Monitor)")
                            Text(
                                if (vpnRunning.value) "Activo" else "Inactivo",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The tap chooses between stop and start based on the running flag read at
                        // the last composition.
                        IconButton(onClick = {
                            if (vpnRunning.value) {
                                stopVpn(ctx)
                            } else {
                                startVpn(ctx, vpnLauncher)
                            }
                        }) {
                            Icon(
                                if (vpnRunning.value) Icons.Filled.PauseCircle else Icons.Filled.PlayCircle,
                                contentDescription = "Toggle VPN"
                            )
                        }
                    }
                }
            }
        }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Monitoreo de tráfico (estimado)", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))

                    // Checks TrafficStats support again on each recomposition, separately from the
                    // polling loop, and shows only a notice when totals are unsupported.
                    if (TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED.toLong()) {
                        Text("TrafficStats no está soportado en este dispositivo.", style = MaterialTheme.typography.bodySmall)
                    } else {
                        // resumen device
                        Text("Dispositivo: ↓ ${formatBps(deviceRxBps.value)}  ↑ ${formatBps(deviceTxBps.value)}")
                        Spacer(Modifier.height(8.dp))

                        // The list is also empty during roughly the first second, because the
                        // first poll only stores baselines.
                        if (traffic.value.isEmpty()) {
                            Text("Sin actividad detectada aún. Prueba navegar/usar apps unos segundos.", style = MaterialTheme.typography.bodySmall)
                        } else {
                            traffic.value.forEachIndexed { idx, r ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(r.label, fontWeight = FontWeight.Medium)
                                        Text(r.packageName, style = MaterialTheme.typography.bodySmall)
                                    }
                                    Text("↓ ${formatBps(r.rxBps)}  ↑ ${formatBps(r.txBps)}",
                                        style = MaterialTheme.typography.bodySmall)
                                }
                                if (idx != traffic.value.lastIndex) Divider(Modifier.padding(vertical = 8.dp))
                            }
                        }
                    }
                }
            }
        }

        item { NetworkScreenNotice() }

        item { NetworkScreenFooter() }
    }
}

/**
 * Passes the LazyItemScope receiver on to ComposableSingletonsNetworkScreen. The three wrappers
 * here differ only in which of its members they call.
 */
@Composable
private fun LazyItemScope.NetworkScreenHeader() {
    ComposableSingletonsNetworkScreen.header(this)
}

@Composable
private fun LazyItemScope.NetworkScreenNotice() {
    ComposableSingletonsNetworkScreen.dnsLogCard(this)
}

@Composable
private fun LazyItemScope.NetworkScreenFooter() {
    ComposableSingletonsNetworkScreen.footerSpacer(this)
}


/**
 * VpnService.prepare returns an Intent when the user must grant VPN consent, and null once this
 * app is already prepared.
 */
private fun startVpn(ctx: Context, vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    val prep = VpnService.prepare(ctx)
    if (prep != null) {
        // In the consent case this function starts nothing. The service is started only by a later
        // call in which prepare returns null.
        vpnLauncher.launch(prep)
    } else {
        // Starts DnsMonitorVpnService with ACTION_START, and the service decides what to do from
        // that action string.
        ctx.startService(Intent(ctx, DnsMonitorVpnService::class.java).apply {
            action = DnsMonitorVpnService.ACTION_START
        })
    }
}

/**
 * Stopping also goes through startService: the same service receives ACTION_STOP instead of being
 * stopped directly.
 */
private fun stopVpn(ctx: Context) {
    ctx.startService(Intent(ctx, DnsMonitorVpnService::class.java).apply {
        action = DnsMonitorVpnService.ACTION_STOP
    })
}

// Utility functions for relative time and bytes per second formatting
private fun computeRelativeTime(nowMs: Long, tsMs: Long): String {
    val deltaMs = max(nowMs - tsMs, 0L)
    val sec = deltaMs / 1000
    return when {
        sec < 60L -> "${sec}s"
        sec < 3600L -> "${sec / 60L}m"
        sec < 86_400L -> "${sec / 3600L}h"
        else -> "${sec / 86_400L}d"
    }
}

/**
 * Uses binary steps of 1024. For example, 1023 gives "1023 B/s", 1536 gives "1.5 KB/s" and
 * 3_145_728 gives "3.0 MB/s". String.format uses the default locale, so the decimal separator can
 * be a comma.
 */
private fun formatBps(bytesPerSec: Long): String {
    val x = bytesPerSec.toDouble()
    return when {
        // Values below 1024 are printed from the original Long, so bytes per second appear without
        // a decimal part.
        x < 1024 -> "${bytesPerSec} B/s"
        x < 1024 * 1024 -> "${String.format("%.1f", x / 1024.0)} KB/s"
        x < 1024 * 1024 * 1024 -> "${String.format("%.1f", x / (1024.0 * 1024.0))} MB/s"
        else -> "${String.format("%.1f", x / (1024.0 * 1024.0 * 1024.0))} GB/s"
    }
}
