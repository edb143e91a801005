/*
 * Holds the signals that SignalsRepository.getSignals gathers.
 */
package com.taltevo.guard.data

data class SystemSignals(
    val vpnActive: Boolean,
    val accessibilityServicesEnabled: List<String>, // package/service
    val deviceAdminApps: List<String>,
    val developerOptionsEnabled: Boolean
)
