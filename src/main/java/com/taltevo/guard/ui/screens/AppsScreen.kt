/*
 * Shows a Compose screen that lists launchable apps from AppRepository in two sections: apps used
 * in the last few minutes, and a full catalog. The list is loaded once when the screen enters
 * composition, and both sections are derived from it as snapshot lists keyed on that loaded list.
 * Each row's close action asks requestCloseOtherApp to close the package and then drops the app
 * from both sections. Each row's info action opens that app's details. The top bar opens a web
 * panel, opens this app's details, or closes this app.
 */
package com.taltevo.guard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltevo.guard.data.AppEntry
import com.taltevo.guard.data.AppRepository
import com.taltevo.guard.ui.closeThisApp
import com.taltevo.guard.ui.openAppDetails
import com.taltevo.guard.ui.openUrl
import com.taltevo.guard.ui.requestCloseOtherApp

@Composable
fun AppsScreen() {
    val ctx = LocalContext.current
    val repo = remember { AppRepository(ctx) }
    val scope = rememberCoroutineScope()

    // Holds the last list fetched from the repository. Replacing it recomputes both derived lists
    // below, which also brings back rows removed earlier if the repository still returns them.
    var apps by remember { mutableStateOf<List<AppEntry>>(emptyList()) }

    fun reload() {
        repo.hasUsageAccess()
        apps = repo.getLaunchableApps()
    }

    // The Unit key runs the load only once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        reload()
    }

    // Estado reactivo para recientes y catálogo; se recalcula solo cuando cambia la lista
    val recentApps = remember(apps) {
        // A single timestamp is taken per recomputation, so every entry is compared against the
        // same instant. For example, an app last used 5 minutes ago gives 300000 ms, which is
        // within 600000 ms and is kept. At most 8 apps are kept, newest first.
        val now = System.currentTimeMillis()
        // Recientes: lastTimeUsed dentro de los últimos 10 min, ordenados y limitados a 8
        apps.filter { (it.lastTimeUsedMillis ?: 0L) > 0L && (now - (it.lastTimeUsedMillis ?: 0L)) <= 10 * 60 * 1000 }
            .sortedByDescending { it.lastTimeUsedMillis ?: 0L }
            .take(8)
            .toMutableStateList()
    }
    // This is a separate mutable copy, so removals here and in recentApps do not touch apps until
    // the next reload.
    val allApps = remember(apps) {
        apps.toMutableStateList()
    }

    // Quita de las listas UI reactivas
    fun removeFromUi(
        recentApps: SnapshotStateList<AppEntry>,
        allApps: SnapshotStateList<AppEntry>,
        pkg: String
    ) {
        // Removes by package name from both lists, so an app disappears from the recent section
        // and the catalog together. Every matching entry is removed, not just the first.
        recentApps.removeAll { it.packageName == pkg }
        allApps.removeAll { it.packageName == pkg }
    }

    Scaffold(topBar = {
        TopAppBar(title = appsTitle, actions = {
            // Enlace al panel web
            IconButton(onClick = { openUrl(ctx, "https://panel.example") }, content = newsIcon)

            // Info de la app
            IconButton(onClick = { openAppDetails(ctx) }, content = infoAppIcon)

            // Cerrar esta app
            IconButton(onClick = { closeThisApp(ctx) }, content = closeAppsIcon)
        })
    }) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Apps abiertas (recientes)", fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        if (recentApps.isEmpty()) {
                            Text("No se detectaron apps recientes (requiere Acceso de uso para mejor precisión).")
                        } else {
                            // The lambdas capture the app by value, so each close button targets
                            // its own package even after earlier rows are removed.
                            recentApps.forEachIndexed { index, app ->
                                AppRow(
                                    app = app,
                                    onClose = {
                                        // Solicita cierre; puede no funcionar en apps de terceros en modo usuario
                                        runCatching { requestCloseOtherApp(ctx, app.packageName, force = true) }
                                        // Siempre quítalo de la UI (optimista)
                                        removeFromUi(recentApps, allApps, app.packageName)
                                    },
                                    onInfo = { openAppDetails(ctx, app.packageName) }
                                )
                                // The divider goes only between rows, never after the last one.
                                if (index != recentApps.lastIndex) Divider(Modifier.padding(vertical = 8.dp))
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Nota: Android no permite forzar el cierre real de apps de terceros sin permisos de sistema. Aquí se solicita el cierre y se abre Ajustes para “Forzar detención”.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            item {
                Text("Catálogo de aplicaciones", fontWeight = FontWeight.SemiBold)
            }

            // Keying on the package name keeps each row's identity across removals. Lazy lists
            // reject duplicate keys, so package names in the list must be unique.
            items(
                items = allApps,
                key = { it.packageName }
            ) { app ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    AppRow(
                        app = app,
                        onClose = {
                            runCatching { requestCloseOtherApp(ctx, app.packageName, force = true) }
                            removeFromUi(recentApps, allApps, app.packageName)
                        },
                        onInfo = { openAppDetails(ctx, app.packageName) }
                    )
                }
            }
        }
    }
}

@Composable
private fun AppRow(
    app: AppEntry,
    onClose: () -> Unit,
    onInfo: () -> Unit
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(app.label, fontWeight = FontWeight.Medium)
            // The date line appears only for a positive timestamp. The null check also guarantees
            // that the !! below holds.
            if ((app.lastTimeUsedMillis ?: 0L) > 0L) {
                Text(
                    "Último uso: ${formatAgo(app.lastTimeUsedMillis!!)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        IconButton(onClick = onInfo, content = infoIcon)
        IconButton(onClick = onClose, content = closeAppIcon)
    }
}

private fun formatAgo(lastTimeUsedMillis: Long): String {
    val diffMs = System.currentTimeMillis() - lastTimeUsedMillis
    // Integer division truncates to whole minutes. A timestamp in the future gives a negative
    // difference, which is clamped to 0.
    val min = (diffMs / 60000).coerceAtLeast(0)
    // For example, 45 s gives 0, "hace un momento". 59 min stays in minutes. 125 min gives "hace 2
    // h", with the remaining 5 minutes dropped.
    return when {
        min == 0L -> "hace un momento"
        min == 1L -> "hace 1 minuto"
        min < 60L -> "hace $min minutos"
        else -> "hace ${min / 60} h"
    }
}
