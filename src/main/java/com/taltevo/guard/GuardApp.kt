/*
 * Builds the app's single-activity UI: a themed Scaffold whose bottom bar and NavHost share one
 * NavController. The bar items and the dashboard's shortcut all go through the same navigate
 * lambda. The current back-stack entry, observed as state, decides which bar item is drawn
 * selected, so the bar and the content stay in step.
 */
package com.taltevo.guard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.taltevo.guard.ui.Dest
import com.taltevo.guard.ui.TaltevoAppSingletons
import com.taltevo.guard.ui.screens.DashboardScreen
import com.taltevo.guard.ui.theme.TaltevoGuardTheme

/** The destinations that have a screen, in bottom-bar order. */
private val tabs = listOf(Dest.Dashboard, Dest.Apps, Dest.Network, Dest.Alerts)

@Composable
fun GuardApp() {
    TaltevoGuardTheme {
        val nav = rememberNavController()
        // Read as Compose state, so each navigation recomposes the bar and moves the selection.
        val backStack by nav.currentBackStackEntryAsState()
        val open: (Dest) -> Unit = { dest ->
            nav.navigate(dest.route) {
                // Pops everything above the dashboard first, so the stack holds the dashboard and
                // at most one tab, and Back from any tab returns to it.
                popUpTo(Dest.Dashboard.route)
                // Tapping the tab already shown does not push a second copy of it.
                launchSingleTop = true
            }
        }
        Scaffold(bottomBar = {
            NavigationBar {
                tabs.forEach { dest ->
                    NavigationBarItem(
                        selected = backStack?.destination?.route == dest.route,
                        onClick = { open(dest) },
                        icon = { Icon(dest.icon, contentDescription = dest.label) },
                        label = { Text(dest.label) }
                    )
                }
            }
        }) { innerPadding ->
            NavHost(nav, startDestination = Dest.Dashboard.route, modifier = Modifier.padding(innerPadding)) {
                composable(Dest.Dashboard.route) { DashboardScreen(onOpenApps = { open(Dest.Apps) }) }
                composable(Dest.Apps.route, content = TaltevoAppSingletons.appsLambda)
                composable(Dest.Network.route, content = TaltevoAppSingletons.networkLambda)
                composable(Dest.Alerts.route, content = TaltevoAppSingletons.alertsLambda)
            }
        }
    }
}
