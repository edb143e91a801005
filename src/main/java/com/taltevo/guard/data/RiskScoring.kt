/*
 * Turns a list of requested permission names into a risk score and the reasons behind it. Each
 * permission adds 10 if it is in the sensitive set and 15 if it is in the indicator map. The total
 * is clamped to 0..100.
 */
package com.taltevo.guard.data

object RiskScoring {
    private val highRiskPermissions = setOf(
        "android.permission.SEND_SMS",
        "android.permission.RECEIVE_SMS",
        "android.permission.READ_SMS",
        "android.permission.RECEIVE_MMS",
        "android.permission.RECEIVE_WAP_PUSH",
        "android.permission.READ_CALL_LOG",
        "android.permission.WRITE_CALL_LOG",
        "android.permission.READ_CONTACTS",
        "android.permission.WRITE_CONTACTS",
        "android.permission.RECORD_AUDIO",
        "android.permission.CAMERA",
        "android.permission.READ_PHONE_STATE",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    )

    /**
     * The map values are the reason texts used as they are, while sensitive permissions get a
     * generic prefix plus the raw name.
     */
    private val otherIndicators = mapOf(
        "android.permission.SYSTEM_ALERT_WINDOW" to "Puede mostrar superposiciones (SYSTEM_ALERT_WINDOW)",
        "android.permission.REQUEST_INSTALL_PACKAGES" to "Puede solicitar instalar APKs (REQUEST_INSTALL_PACKAGES)",
        "android.permission.RECEIVE_BOOT_COMPLETED" to "Arranca al encender (RECEIVE_BOOT_COMPLETED)",
        "android.permission.BIND_ACCESSIBILITY_SERVICE" to "Servicio de accesibilidad (BIND_ACCESSIBILITY_SERVICE)"
    )

    fun score(requestedPermissions: List<String>): Pair<Int, List<String>> {
        var score = 0
        val reasons = mutableListOf<String>()

        requestedPermissions.forEach { p ->
            if (highRiskPermissions.contains(p)) {
                score += 10
                reasons += "Permiso sensible: $p"
            }
            otherIndicators[p]?.let {
                score += 15
                reasons += it
            }
        }

        // A repeated permission is counted again, but its reason is kept once. For example,
        // SEND_SMS listed twice plus SYSTEM_ALERT_WINDOW gives 10+10+15=35 with two reasons.
        // Fifteen sensitive hits would be 150 and are clamped to 100.
        return score.coerceIn(0, 100) to reasons.distinct()
    }
}
