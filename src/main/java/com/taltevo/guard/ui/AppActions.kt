package com.taltevo.guard.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Ends this app's task. */
fun closeThisApp(context: Context) {
    (context as? Activity)?.finishAndRemoveTask()
}

/** Sends this app's task to the back, as the Home button would. */
fun moveToBackground(context: Context) {
    (context as? Activity)?.moveTaskToBack(true)
}

/** Opens the system's app-details page of [packageName], this app's by default. */
fun openAppDetails(context: Context, packageName: String = context.packageName) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/**
 * Asks the system to kill [packageName]'s background processes; with [force], also opens its
 * details page, where the user can "Forzar detención".
 */
fun requestCloseOtherApp(context: Context, packageName: String, force: Boolean) {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    am.killBackgroundProcesses(packageName)
    if (force) openAppDetails(context, packageName)
}

fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
