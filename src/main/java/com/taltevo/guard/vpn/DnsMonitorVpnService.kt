/*
 * Runs the DNS-monitoring tunnel as a VpnService driven by start and stop intents. Starting loads
 * the stored rules, establishes the tunnel and hands its descriptor's streams to a DnsTunnelWorker
 * on a daemon thread. Stopping flags the worker, closes the descriptor and records the inactive
 * state. isRunning is the flag other threads may read, and it keeps start from running twice.
 */
package com.taltevo.guard.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.taltevo.guard.data.DnsMonitorStore
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * Local VPN that carries only DNS: the tunnel's DNS server is a private address and the only route,
 * so each lookup enters the tunnel, where DnsTunnelWorker answers it.
 */
class DnsMonitorVpnService : VpnService() {

    companion object {
        const val ACTION_START = "com.example.guard.vpn.START"
        const val ACTION_STOP = "com.example.guard.vpn.STOP"

        /** Setting for the upstream resolver, "host:port". */
        const val PREFS = "dns_monitor_vpn"
        const val KEY_UPSTREAM = "upstream_dns"
        const val DEFAULT_UPSTREAM = "1.1.1.1:53"

        private val TUNNEL_ADDRESS = InetAddress.getByAddress(byteArrayOf(10, 111, 222.toByte(), 1))
        private val DNS_ADDRESS = InetAddress.getByAddress(byteArrayOf(10, 111, 222.toByte(), 2))

        @Volatile
        var isRunning: Boolean = false
            private set
    }

    private var tunnel: ParcelFileDescriptor? = null
    private var worker: DnsTunnelWorker? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_STOP -> stop()
        }
        // The system will not recreate the service after killing it; an intent with no known
        // action, or no intent at all, does nothing.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    private fun start() {
        if (isRunning) return
        // Loads the rules first, so the worker's block checks see the saved values from the first
        // packet on.
        DnsMonitorStore.load(this)
        // Null when the user has not given VPN consent. The descriptor is non-blocking.
        val pfd = Builder()
            .setSession("DNS Monitor")
            .addAddress(TUNNEL_ADDRESS, 32)
            .addDnsServer(DNS_ADDRESS)
            .addRoute(DNS_ADDRESS, 32)
            .establish()
        if (pfd == null) {
            stopSelf()
            return
        }
        tunnel = pfd
        val setting = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_UPSTREAM, DEFAULT_UPSTREAM) ?: DEFAULT_UPSTREAM
        val upstream = InetSocketAddress(setting.substringBeforeLast(':'), setting.substringAfterLast(':').toInt())
        worker = DnsTunnelWorker(this, FileInputStream(pfd.fileDescriptor), FileOutputStream(pfd.fileDescriptor), upstream)
            .also { thread(name = "dns-monitor", isDaemon = true, block = it::run) }
        isRunning = true
        DnsMonitorStore.setActive(this, true)
    }

    private fun stop() {
        isRunning = false
        worker?.stop()
        worker = null
        try {
            // Closing the descriptor makes the worker's pending read fail, which ends its loop
            // even if it is between flag checks.
            tunnel?.close()
        } catch (_: Exception) {
        }
        tunnel = null
        DnsMonitorStore.setActive(this, false)
        stopSelf()
    }
}
