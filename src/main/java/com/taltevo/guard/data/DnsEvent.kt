/*
 * One DNS lookup outcome; the log file keeps only its first four fields.
 */
package com.taltevo.guard.data

data class DnsEvent(
    val tsMillis: Long,
    val domain: String,
    val blocked: Boolean,
    val reason: String,
    val ips: List<String> = emptyList(),
    val rcode: Int? = null
)
