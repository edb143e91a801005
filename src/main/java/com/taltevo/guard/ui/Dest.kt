/*
 * Defines the fixed set of navigation destinations, each pairing a route string with a user-facing
 * Spanish label and a Material icon.
 */
package com.taltevo.guard.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sealed, so these six objects are the only destinations; each route string should stay unique so
 * that it maps to exactly one destination.
 */
sealed class Dest(val route: String, val label: String, val icon: ImageVector) {
    data object Dashboard : Dest("dashboard", "Panel", Icons.Filled.Widgets)
    data object Apps : Dest("apps", "Apps", Icons.Filled.Security)
    data object Network : Dest("network", "Red", Icons.Filled.Wifi)
    data object Alerts : Dest("alerts", "Alertas", Icons.Filled.Notifications)
    /**
     * Shares the Settings icon with the Settings destination, so only the label tells the two
     * apart.
     */
    data object Readme : Dest("readme", "README", Icons.Filled.Settings)
    data object Settings : Dest("settings", "Ajustes", Icons.Filled.Settings)
}
