package com.taltevo.guard.vpn

import android.content.Context
import com.taltevo.guard.data.DnsEvent
import com.taltevo.guard.data.DnsMonitorStore
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * Serves the tunnel's packets, one per read: a DNS query for a blocked name gets NXDOMAIN, any
 * other goes to [upstream] and its reply goes back to the asker. Every query is recorded in
 * DnsMonitorStore.
 */
class DnsTunnelWorker(
    private val context: Context,
    private val input: InputStream,
    private val output: OutputStream,
    private val upstream: InetSocketAddress,
) {
    @Volatile
    private var running = true

    fun run() {
        val buf = ByteArray(32767)
        try {
            while (running) {
                val n = input.read(buf)
                when {
                    n < 0 -> return
                    // A non-blocking tunnel reads 0 bytes while idle.
                    n == 0 -> Thread.sleep(50)
                    else -> handlePacket(buf.copyOf(n))
                }
            }
        } catch (_: Exception) {
            // The tunnel was closed.
        }
    }

    fun stop() {
        running = false
    }

    /** Answers or forwards one IPv4/UDP packet to port 53; anything else is dropped. */
    private fun handlePacket(packet: ByteArray) {
        val query = Ipv4Udp.parse(packet) ?: return
        if (query.dstPort != 53) return
        val name = Dns.parseQName(query.payload) ?: return
        val reason = blockReason(name)
        if (reason != null) {
            Dns.buildNxdomainResponse(query.payload)?.let { reply(query, it) }
            DnsMonitorStore.add(context, DnsEvent(System.currentTimeMillis(), name, true, reason))
            return
        }
        thread(name = "dns-forward", isDaemon = true) {
            val answer = forward(query.payload)
            if (answer != null) reply(query, answer)
            val ips = answer?.let { Dns.parseAnswerIps(it) } ?: emptyList()
            DnsMonitorStore.add(context, DnsEvent(System.currentTimeMillis(), name, false, "", ips, answer?.let { Dns.rcode(it) }))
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

    private fun forward(payload: ByteArray): ByteArray? = try {
        DatagramSocket().use { socket ->
            socket.soTimeout = 5000
            socket.send(DatagramPacket(payload, payload.size, upstream))
            val reply = DatagramPacket(ByteArray(4096), 4096)
            socket.receive(reply)
            reply.data.copyOf(reply.length)
        }
    } catch (_: Exception) {
        null
    }

    /** Writes [dns] back to the asker as a packet from the address it asked. */
    private fun reply(query: Ipv4Udp, dns: ByteArray) {
        val packet = Ipv4Udp.build(query.dst, query.src, query.dstPort, query.srcPort, dns)
        synchronized(output) {
            try {
                output.write(packet)
                output.flush()
            } catch (_: Exception) {
                // The tunnel was closed meanwhile.
            }
        }
    }
}
