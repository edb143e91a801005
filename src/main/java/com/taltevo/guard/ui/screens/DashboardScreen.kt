/*
 * Builds a dashboard screen that loads the launchable apps once, derives risk summaries from them,
 * and shows those summaries in cards next to a rotating security tip and some quick actions.
 * DashboardScreen keeps all of its state in remembered Compose state. A first-launch effect fills
 * apps, highRisk and tips, and a second effect keyed on tips advances tipIndex on a timer. The
 * counts, the average and each dialog list are recomputed from apps, while highRisk is a separate
 * list that only the close buttons change. RiskShieldIndicator draws the average risk as a
 * circular gauge that empties as risk grows.
 */
package com.taltevo.guard.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.taltevo.guard.data.AppEntry
import com.taltevo.guard.data.AppRepository
import com.taltevo.guard.data.TipsRepository
import com.taltevo.guard.ui.closeThisApp
import com.taltevo.guard.ui.moveToBackground
import com.taltevo.guard.ui.openAppDetails
import com.taltevo.guard.ui.requestCloseOtherApp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * onOpenApps is called only from the Administrar button; the empty default leaves that button
 * without effect.
 */
@Composable
fun DashboardScreen(
    onOpenApps: () -> Unit = {},
) {
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions, built from the Context current
    // when the screen first composes.
    val repo = remember { AppRepository(context) }
    val tipsRepository = remember { TipsRepository(context) }
    // The scope is tied to this composition, so a refresh launched from the tips button is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    var apps by remember { mutableStateOf(emptyList<AppEntry>()) }
    // Holds the top five taken at load time, not recomputed from apps, so rows removed by the
    // close buttons stay removed until the screen is composed again.
    var highRisk by remember { mutableStateOf(emptyList<AppEntry>()) }
    // Starts from TipsRepository.FALLBACK so the tip card has something to show before the first
    // fetch returns.
    var tips by remember { mutableStateOf(TipsRepository.FALLBACK) }
    // Index into tips; the rotation effect keeps it in range with modulo, and the card reads it
    // with getOrNull.
    var tipIndex by remember { mutableIntStateOf(0) }
    var tipsLoading by remember { mutableStateOf(false) }

    // The constant key makes this run once per entry into composition. Apps load before tips, so
    // the risk card fills before the tips fetch ends, and tipsLoading stays true for the whole
    // fetch.
    LaunchedEffect(Unit) {
        apps = repo.getLaunchableApps()
        // Example: scores 90, 20, 75, 60, 40, 85 give 90, 85, 75, 60, 40; with fewer than five
        // apps take returns them all, and equal scores keep load order because the sort is stable.
        highRisk = apps.sortedByDescending { it.riskScore }.take(5)

        tipsLoading = true
        tips = tipsRepository.fetch()
        tipsLoading = false
    }

    // Keyed on tips, so each new list from a fetch cancels the running loop and starts a fresh
    // five-minute wait.
    LaunchedEffect(tips) {
        // An empty list has nothing to rotate, and the modulo below would divide by zero, so the
        // effect ends here.
        if (tips.isEmpty()) return@LaunchedEffect
        // Clamps an index left from a longer list: index 7 with a new list of 4 tips becomes 3.
        tipIndex = tipIndex % tips.size
        // Rotate every 5 minutes
        while (true) {
            delay(5 * 60 * 1000L)
            // Wraps to the start: with 4 tips, index 3 advances to 0. The loop ends only when the
            // effect is cancelled.
            if (tips.isNotEmpty()) tipIndex = (tipIndex + 1) % tips.size
        }
    }

    // Each Ver button sets the title and list before setting showAppsDialog, so the dialog shows
    // the data of the button pressed last.
    var showAppsDialog by remember { mutableStateOf(false) }
    var appsDialogTitle by remember { mutableStateOf("") }
    var appsDialogList by remember { mutableStateOf(emptyList<AppEntry>()) }

    val scroll = rememberScrollState()
    val appsCount = apps.size
    // Counts over apps, not highRisk, so closing a row below leaves this number as it was; 70 is
    // also the cutoff of the high-risk dialog.
    val highRiskCount = apps.count { it.riskScore >= 70 }
    // The empty case is guarded because average() of an empty list is NaN and roundToInt throws on
    // NaN. Example: scores 40, 75, 90 average 68.33 and round to 68.
    val avgRisk = if (apps.isEmpty()) 0 else (apps.map { it.riskScore }.average().roundToInt())

    // verticalScroll lets the card stack grow past the screen height; the dialog is declared
    // outside this column and does not scroll with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(16.dp),
    ) {
        // Header row: title + close button
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Panel",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { closeThisApp(context) }) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = "Cerrar")
            }
        }
        Spacer(modifier = Modifier.height(12.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Estado rápido",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    Button(onClick = { moveToBackground(context) }) {
                        Text("Ir a segundo plano")
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "Apps instaladas: $appsCount")
                            Spacer(modifier = Modifier.width(8.dp))
                            // Sorts alphabetically by label and keeps at most 60 entries, so the
                            // dialog can list fewer apps than appsCount.
                            TextButton(onClick = {
                                appsDialogTitle = "Apps instaladas"
                                appsDialogList = apps.sortedBy { it.label }.take(60)
                                showAppsDialog = true
                            }) { Text("Ver") }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "Apps de alto riesgo: $highRiskCount")
                            Spacer(modifier = Modifier.width(8.dp))
                            // Uses the same 70 cutoff as highRiskCount, puts the highest scores
                            // first, and keeps at most 30.
                            TextButton(onClick = {
                                appsDialogTitle = "Apps de alto riesgo"
                                appsDialogList = apps.filter { it.riskScore >= 70 }
                                    .sortedByDescending { it.riskScore }
                                    .take(30)
                                showAppsDialog = true
                            }) { Text("Ver") }
                            Spacer(modifier = Modifier.width(6.dp))
                            TextButton(onClick = onOpenApps) { Text("Administrar") }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "Riesgo promedio: $avgRisk/100")
                            Spacer(modifier = Modifier.width(8.dp))
                            // Applies no cutoff: it lists the 30 highest scores, whatever their
                            // value.
                            TextButton(onClick = {
                                appsDialogTitle = "Apps con mayor riesgo"
                                appsDialogList = apps.sortedByDescending { it.riskScore }.take(30)
                                showAppsDialog = true
                            }) { Text("Ver") }
                        }
                    }

                    // Shield risk indicator on the right
                    RiskShieldIndicator(riskScore = avgRisk)
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Apps con mayor riesgo", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(8.dp))
                if (highRisk.isEmpty()) {
                    Text("No hay datos aún.")
                } else {
                    // A plain loop draws the at most five rows directly in the scrolling column.
                    highRisk.forEachIndexed { idx, entry ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = entry.label, fontWeight = FontWeight.Medium)
                                Text(text = "Riesgo: ${entry.riskScore}/100", style = MaterialTheme.typography.bodySmall)
                            }
                            // The tap passes the package name to requestCloseOtherApp and then
                            // removes every row with that package from highRisk, which recomposes
                            // this card; apps is not touched.
                            IconButton(
                                onClick = {
                                    requestCloseOtherApp(context, entry.packageName, true)
                                    // Drop the entry from the local list.
                                    highRisk = highRisk.filterNot { it.packageName == entry.packageName }
                                },
                            ) {
                                Icon(Icons.Filled.Close, contentDescription = "Cerrar")
                            }
                        }
                        // Dividers go only between rows, compared against the lastIndex of the
                        // current list.
                        if (idx != highRisk.lastIndex) {
                            Divider(modifier = Modifier.padding(vertical = 8.dp))
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Nota: Android no permite forzar el cierre real de apps de terceros sin permisos de sistema. Aquí se solicita el cierre en segundo plano y se abre la pantalla de la app para “Forzar detención” si lo necesitas.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Tips de seguridad", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // A manual refresh repeats the initial fetch in the composition scope; the new
                    // list restarts rotation through the tips key of the effect above.
                    IconButton(onClick = {
                        scope.launch {
                            tipsLoading = true
                            tips = tipsRepository.fetch()
                            tipsLoading = false
                        }
                    }) {
                        Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Actualizar tips")
                    }
                }
                if (tipsLoading) {
                    Spacer(modifier = Modifier.height(8.dp))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                Spacer(modifier = Modifier.height(8.dp))
                // getOrNull gives null for an empty list or an out-of-range index, which shows the
                // loading text; Crossfade animates each change of the shown tip.
                Crossfade(targetState = tips.getOrNull(tipIndex), label = "tip") { tip ->
                    Text(text = tip ?: "Cargando tips...", style = MaterialTheme.typography.bodyLarge)
                }
                Spacer(modifier = Modifier.height(6.dp))
                // The counter is one-based: tipIndex 0 of 4 tips reads Tip 1/4.
                Text(
                    text = if (tips.isNotEmpty()) "Tip ${tipIndex + 1}/${tips.size} (cambia cada 5 min)" else "",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = "Fuente: tips-host.example/tips.xml", style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Accesos rápidos", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(8.dp))
                Button(onClick = { openAppDetails(context) }) {
                    Text("Abrir ajustes de la app")
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))
    }

    // Dismissing outside the dialog and pressing Cerrar both only clear showAppsDialog, so the
    // last title and list stay stored until a Ver button replaces them.
    if (showAppsDialog) {
        // heightIn caps the list at 420dp, so up to 60 rows scroll inside the dialog instead of
        // stretching it.
        AlertDialog(
            onDismissRequest = { showAppsDialog = false },
            confirmButton = {
                TextButton(onClick = { showAppsDialog = false }) { Text("Cerrar") }
            },
            title = { Text(appsDialogTitle) },
            text = {
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                    items(appsDialogList) { app ->
                        Text("${app.label} (${app.riskScore}/100)")
                    }
                }
            }
        )
    }
}

/**
 * Draws a 40dp ring with a shield icon centred on it; the ring fills in inverse proportion to
 * riskScore. Example: riskScore 68 gives safePercent 32 and progress 0.32; out-of-range scores are
 * clamped, so 120 shows an empty ring and -5 a full one.
 */
@Composable
private fun RiskShieldIndicator(
    riskScore: Int,
    modifier: Modifier = Modifier,
) {
    // Riesgo alto => casi vacío (progreso bajo).
    val safePercent = (100 - riskScore).coerceIn(0, 100)
    val trackColor = MaterialTheme.colorScheme.error // "Rojo" semántico del tema (M3)
    // Both parts of the ring use the theme's error colour; the track differs only by its 20%
    // alpha.
    val progressColor = MaterialTheme.colorScheme.error

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            progress = safePercent / 100f,
            modifier = Modifier.size(40.dp),
            color = progressColor,
            trackColor = trackColor.copy(alpha = 0.20f),
            strokeWidth = 4.dp,
        )
        // Box draws its children in order, so the icon is drawn over the ring.
        Icon(
            imageVector = Icons.Filled.Shield,
            contentDescription = "Riesgo",
            modifier = Modifier.size(20.dp),
        )
    }
}
