/*
 * One custom domain entry; the store never persists isDefault and always reloads it as false.
 */
package com.taltevo.guard.data

data class DomainRule(
    val domain: String,
    val enabled: Boolean = true,
    val paused: Boolean = false,
    val isDefault: Boolean = false
)
