package com.taltevo.guard.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.taltevo.guard.data.DnsEvent
import com.taltevo.guard.data.DnsMonitorStore
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * Local VPN that carries only DNS: the tunnel's DNS server is a private address and the only route,
 * so each lookup enters the tunnel. A blocked name gets NXDOMAIN; any other query goes to the
 * upstream resolver. Every query is recorded in DnsMonitorStore.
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
        private const val UPSTREAM_TIMEOUT_MS = 5000

        @Volatile
        var isRunning: Boolean = false
            private set
    }

    private var tunnel: ParcelFileDescriptor? = null
    private var worker: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_STOP -> stop()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    private fun start() {
        if (isRunning) return
        DnsMonitorStore.load(this)
        // Null when the user has not given VPN consent.
        val pfd = Builder()
            .setSession("DNS Monitor")
            .addAddress(TUNNEL_ADDRESS, 32)
            .addDnsServer(DNS_ADDRESS)
            .addRoute(DNS_ADDRESS, 32)
            .setBlocking(true)
            .establish()
        if (pfd == null) {
            stopSelf()
            return
        }
        tunnel = pfd
        isRunning = true
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        worker = thread(name = "dns-monitor") {
            val buf = ByteArray(32767)
            try {
                while (isRunning) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n > 0) handlePacket(buf.copyOf(n), output)
                }
            } catch (_: Exception) {
                // The tunnel was closed.
            }
        }
        DnsMonitorStore.setActive(this, true)
    }

    private fun stop() {
        isRunning = false
        worker?.interrupt()
        worker = null
        try {
            tunnel?.close()
        } catch (_: Exception) {
        }
        tunnel = null
        DnsMonitorStore.setActive(this, false)
        stopSelf()
    }

    /** Answers or forwards one IPv4/UDP packet to port 53; anything else is dropped. */
    private fun handlePacket(packet: ByteArray, output: OutputStream) {
        val query = Ipv4Udp.parse(packet) ?: return
        if (query.dstPort != 53) return
        val name = Dns.parseQName(query.payload) ?: return
        val reason = blockReason(name)
        if (reason != null) {
            Dns.buildNxdomainResponse(query.payload)?.let { writeReply(output, query, it) }
            record(DnsEvent(System.currentTimeMillis(), name, true, reason))
            return
        }
        thread(name = "dns-forward") {
            val answer = forward(query.payload)
            if (answer != null) writeReply(output, query, answer)
            record(
                DnsEvent(
                    System.currentTimeMillis(), name, false, "",
                    ips = answer?.let { Dns.parseAnswerIps(it) } ?: emptyList(),
                    rcode = answer?.let { Dns.rcode(it) }
                )
            )
        }
    }

    /** The rule that blocks [name], or null. A rule covers its domain and every name below it. */
    private fun blockReason(name: String): String? {
        val host = name.lowercase()
        fun covers(domain: String) = host == domain || host.endsWith(".$domain")
        if (DnsMonitorStore.blockInstagram.value && covers("instagram.com")) return "Regla: Instagram (instagram.com)"
        val rule = DnsMonitorStore.customDomains.value.firstOrNull { it.enabled && !it.paused && covers(it.domain) }
        return rule?.let { "Regla: ${it.domain}" }
    }

    private fun forward(payload: ByteArray): ByteArray? {
        val setting = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_UPSTREAM, DEFAULT_UPSTREAM) ?: DEFAULT_UPSTREAM
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = UPSTREAM_TIMEOUT_MS
                val upstream = InetSocketAddress(setting.substringBeforeLast(':'), setting.substringAfterLast(':').toInt())
                socket.send(DatagramPacket(payload, payload.size, upstream))
                val reply = DatagramPacket(ByteArray(4096), 4096)
                socket.receive(reply)
                reply.data.copyOf(reply.length)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun writeReply(output: OutputStream, query: Ipv4Udp, dnsReply: ByteArray) {
        val packet = Ipv4Udp.build(query.dst, query.src, query.dstPort, query.srcPort, dnsReply)
        synchronized(output) {
            try {
                output.write(packet)
            } catch (_: Exception) {
                // The tunnel was closed meanwhile.
            }
        }
    }

    @Synchronized
    private fun record(event: DnsEvent) {
        DnsMonitorStore.add(this, event)
    }
}
