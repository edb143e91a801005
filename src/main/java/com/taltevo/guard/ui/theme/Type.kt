package com.taltevo.guard.ui.theme

/** Material 3's default type scale. */
val Typography = androidx.compose.material3.Typography()
