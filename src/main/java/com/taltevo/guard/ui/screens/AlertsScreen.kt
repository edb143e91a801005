/*
 * Shows an alerts screen with permission and service status and the three packages using the most
 * memory, and posts a notification when the top package reaches the threshold. A LaunchedEffect
 * loop reads DnsMonitorVpnService.isRunning and calls scanMemory every tick, then writes the
 * results into remembered state that the Column redraws from. Usage access is read once, through
 * AppRepository, on first composition. scanMemory turns per-process PSS into per-package
 * megabytes. notifyRam creates its channel and then posts under a fixed id.
 */
package com.taltevo.guard.ui.screens

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import com.taltevo.guard.R
import com.taltevo.guard.data.AppRepository
import com.taltevo.guard.vpn.DnsMonitorVpnService
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun AlertsScreen() {
    val ctx = LocalContext.current
    // remember keeps one repository for the life of this composition instead of building a new one
    // on each recomposition.
    val repo = remember { AppRepository(ctx) }

    // Read only once, so granting usage access while the screen is open does not change the row
    // until the screen is composed again.
    val usageAccess = remember { repo.hasUsageAccess() }
    // Seeded from the service flag so the first frame shows the current state before the loop's
    // first tick.
    val vpnRunning = remember { mutableStateOf(DnsMonitorVpnService.isRunning) }

    val memoryRows = remember { mutableStateOf<List<MemRow>>(emptyList()) }

    // Compared with >= against rounded megabytes, so a package at exactly 350 MB triggers the
    // notification.
    val thresholdMb = 350

    // Polls service state and memory usage every 5 seconds while the screen is shown
    LaunchedEffect(Unit) {
        // Runs until the effect's coroutine is cancelled when the screen leaves composition; delay
        // is the only suspension point where that cancellation is observed.
        while (true) {
            vpnRunning.value = DnsMonitorVpnService.isRunning

            // Sorting happens here, not in scanMemory; take(3) on a shorter list returns the whole
            // list.
            val rows = scanMemory(ctx).sortedByDescending { it.mb }.take(3)
            memoryRows.value = rows

            // Only the first row is checked, because after the descending sort no other row can
            // exceed it.
            val top = rows.firstOrNull()
            // While the top package stays at or above the threshold, this posts again on every
            // 5-second tick, replacing the previous notification.
            if (top != null && top.mb >= thresholdMb) {
                notifyRam(
                    ctx,
                    "Alto consumo de RAM",
                    "${top.appName} está usando ~${top.mb} MB"
                )
            }

            delay(5000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text("Alertas", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text("Estado de permisos / servicios", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                StatusRow("Acceso de uso", usageAccess)
                StatusRow("VPN local (DNS Monitor)", vpnRunning.value)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Estas señales ayudan a que el monitoreo sea más preciso.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Memory, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Consumo de memoria (RAM)", fontWeight = FontWeight.SemiBold)
                }

                Spacer(Modifier.height(8.dp))

                Text(
                    text = "Muestra en tiempo real las 3 apps con mayor consumo de RAM (mientras la app está abierta). Umbral: $thresholdMb MB.",
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(Modifier.height(8.dp))

                // The list is empty both before the first scan and whenever scanMemory returns
                // nothing, so this placeholder covers both cases.
                if (memoryRows.value.isEmpty()) {
                    Text("Sin datos aún…", style = MaterialTheme.typography.bodySmall)
                } else {
                    memoryRows.value.forEachIndexed { idx, row ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            Text(row.appName, modifier = Modifier.weight(1f))
                            Text("${row.mb} MB")
                        }
                        // Dividers go only between rows, so three rows get two dividers.
                        if (idx != memoryRows.value.lastIndex) Divider(Modifier.padding(vertical = 6.dp))
                    }
                }

                Spacer(Modifier.height(8.dp))

                Text(
                    "Nota: en Android moderno, ver RAM exacta de otras apps puede estar limitado por el sistema.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun StatusRow(label: String, ok: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Text(if (ok) "OK" else "Pendiente", fontWeight = FontWeight.Medium)
    }
}

private fun scanMemory(context: Context): List<MemRow> {
    return try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pm = context.packageManager

        // A null process list returns from scanMemory itself with an empty list, not just from
        // this expression.
        val procs = am.runningAppProcesses ?: return emptyList()
        if (procs.isEmpty()) return emptyList()

        // The PIDs keep the order of procs, so infos[i] pairs with procs[i]; getOrNull below
        // covers a shorter result array.
        val pids = procs.map { it.pid }.toIntArray()
        val infos = am.getProcessMemoryInfo(pids)

        val byPackageKb = LinkedHashMap<String, Int>()

        // Sum PSS per package; sub-processes ("pkg:remote") count toward their package
        for (i in procs.indices) {
            // A null process name becomes blank and is skipped by the isBlank check.
            val pName = procs[i].processName ?: ""
            val pkg = pName.substringBefore(':')
            if (pkg.isBlank()) continue

            // Entries with missing or non-positive PSS are skipped, so they never appear as 0 MB
            // rows.
            val pssKb = infos.getOrNull(i)?.totalPss ?: 0
            if (pssKb <= 0) continue
            // For example, "pkg" at 200,000 kB plus "pkg:remote" at 158,400 kB accumulate to
            // 358,400 kB under "pkg".
            byPackageKb[pkg] = (byPackageKb[pkg] ?: 0) + pssKb
        }

        byPackageKb.map { (pkg, kb) ->
            val label = try {
                // If the lookup throws, for example for a package that cannot be resolved, the row
                // falls back to the package name.
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            } catch (_: Exception) {
                pkg
            }
            // For example, 358,400 kB / 1024 gives 350.0, which rounds to 350 MB; 512 kB gives
            // 0.5, which roundToInt rounds up to 1.
            MemRow(label, pkg, (kb / 1024.0).roundToInt())
        }
    } catch (_: Exception) {
        // Any failure while querying or aggregating yields an empty list, so the screen shows its
        // placeholder text.
        emptyList()
    }
}

private fun notifyRam(context: Context, title: String, body: String) {
    try {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "ram_alerts"

        val channel = NotificationChannel(
            channelId,
            "Alertas de RAM",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel with an existing id does not add a duplicate, so this can run on
        // every alert.
        nm.createNotificationChannel(channel)

        val n = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .build()

        // The fixed id makes each new RAM alert replace the previous one instead of stacking.
        nm.notify(1001, n)
    } catch (_: Exception) {
    }
}
