/*
 * Hosts the Compose UI: on creation it sets GuardApp as the activity's entire content.
 */
package com.taltevo.guard

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            GuardApp()
        }
    }
}
