/*
 * Holds fixed Compose content (a title, icons and a list header) as top-level lambda values. Each
 * lambda is created once and passed as-is wherever a title, icon or item slot accepts it. None
 * reads state or takes parameters, so each draws the same thing every time.
 */
package com.taltevo.guard.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val appsTitle: @Composable () -> Unit = {
    Text("Apps")
}

internal val newsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Newspaper, contentDescription = "Noticias")
}

internal val infoAppIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Info, contentDescription = "Info app")
}

/**
 * The three close icons differ only in contentDescription, which screen readers announce, so pick
 * the one matching the action it labels.
 */
internal val closeAppsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Cerrar Vigia Shield")
}

/**
 * The LazyItemScope receiver lets this header be passed only where a lazy list expects item
 * content.
 */
internal val allAppsHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Todas las apps", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
}

internal val closeAppIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Cerrar app")
}

internal val infoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Info, contentDescription = "Info")
}

internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Cerrar")
}
