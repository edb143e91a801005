package com.taltevo.guard.data

/**
 * Private to this file; DnsMonitorStore keeps its own MAX_DOMAINS limit.
 */
private const val MAX_CUSTOM_DOMAINS = 3
