/*
 * Holds composable lambdas for three screens, matching the (AnimatedContentScope,
 * NavBackStackEntry) signature of a navigation destination while ignoring both arguments.
 */
package com.taltevo.guard.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * As vals of an object, each lambda is created once and reused wherever it is referenced.
 */
object TaltevoAppSingletons {
    val appsLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        com.taltevo.guard.ui.screens.AppsScreen()
    }
    val networkLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        com.taltevo.guard.ui.screens.NetworkScreen()
    }
    val alertsLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        com.taltevo.guard.ui.screens.AlertsScreen()
    }
}
