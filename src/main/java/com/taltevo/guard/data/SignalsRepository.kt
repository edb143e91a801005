/*
 * Reads four device-wide security signals and packs them into a SystemSignals value. getSignals
 * calls the three private helpers, then reads the developer-options setting. Failed reads resolve
 * to false or an empty list, so the caller receives a value with no exception from these reads.
 */
package com.taltevo.guard.data

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings

class SignalsRepository(private val context: Context) {

    fun getSignals(): SystemSignals {
        val vpnActive = isVpnActive()
        val accessibilityServicesEnabled = getEnabledAccessibilityServices()
        val deviceAdminApps = getActiveDeviceAdmins()
        // A failed read counts as disabled, and any stored value other than 1 also counts as off.
        val developerOptionsEnabled = try {
            Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        } catch (e: Exception) {
            false
        }
        return SystemSignals(
            vpnActive = vpnActive,
            accessibilityServicesEnabled = accessibilityServicesEnabled,
            deviceAdminApps = deviceAdminApps,
            developerOptionsEnabled = developerOptionsEnabled
        )
    }

    private fun isVpnActive(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without an active network or its capabilities, the VPN check reports false.
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun getEnabledAccessibilityServices(): List<String> {
        // A missing setting and a read exception both yield an empty list. Splitting on ':' and
        // dropping blanks means a trailing or doubled colon adds no empty entries.
        val s = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        } catch (e: Exception) {
            null
        } ?: return emptyList()

        // Formato: "pkg.name/.ServiceCls:other.pkg/.Cls2"
        return s.split(':').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun getActiveDeviceAdmins(): List<String> {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // A null admin list becomes an empty list. Each admin component is rendered as
        // package/class.
        val admins = dpm.activeAdmins ?: return emptyList()
        return admins.map { cn -> "${cn.packageName}/${cn.className}" }
    }
}
