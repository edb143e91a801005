/*
 * Applies a Material 3 dark or light color scheme to the given content and, inside a real Activity
 * window, turns off decor fitting so content draws edge-to-edge.
 */
package com.taltevo.guard.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColors = darkColorScheme()

private val LightColors = lightColorScheme()

@Composable
fun TaltevoGuardTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Dark is the default; only an explicit false gives the light scheme.
    val colors = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    val context = LocalContext.current

    // Previews run in edit mode, so the window change is skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            // A context that is not itself an Activity gives no window, so nothing is changed.
            val window = (context as? Activity)?.window ?: return@SideEffect
            // Let Compose own the insets: we go edge-to-edge.
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
    }

    MaterialTheme(
        colorScheme = colors,
        typography = Typography,
        content = content,
    )
}
