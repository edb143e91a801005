/*
 * Tests the DNS-monitoring VPN in two ways: the Red tab's toggle starting and stopping
 * DnsMonitorVpnService, and DnsTunnelWorker's handling of queries fed through an in-memory tunnel.
 * ShadowTunnelBuilder lets establish succeed under Robolectric. Tunnel wraps each DNS query in an
 * IPv4/UDP packet from asker to dnsAddress, hands it to a worker thread and collects the whole
 * packets the worker writes back. Blocked names are expected to get NXDOMAIN, while other names
 * are answered through the upstream address given to the worker, here a DnsStandIn on loopback.
 * Each test then waits for the matching event in DnsMonitorStore.
 */
package com.taltevo.guard.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taltevo.guard.MainActivity
import com.taltevo.guard.app
import com.taltevo.guard.data.DnsMonitorStore
import stubs.DnsStandIn
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

/** Robolectric has no tunnel device: establish() hands out one end of a pipe instead. */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    /**
     * Returns the read end of a new pipe, so the code that establishes the tunnel gets a real file
     * descriptor.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowTunnelBuilder::class])
class DnsMonitorVpnTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Queries go from asker to dnsAddress on port 53, and replies must come back with the two
     * addresses swapped.
     */
    private val asker = byteArrayOf(10, 111, 222.toByte(), 1)
    private val dnsAddress = byteArrayOf(10, 111, 222.toByte(), 2)

    @Test
    fun toggleStartsAndStopsTheService() {
        rule.onNodeWithText("Red").performClick()
        rule.onNodeWithContentDescription("Toggle VPN").performScrollTo().performClick()
        // Without consent the system's consent screen is asked for, and nothing starts.
        assertEquals(null, shadowOf(app).nextStartedService)

        // A null prepare result means consent was already given, so the next toggle starts the
        // service.
        ShadowVpnService.setPrepareResult(null)
        // Stores a loopback upstream in the service's preferences before the service starts.
        app.getSharedPreferences(DnsMonitorVpnService.PREFS, 0).edit().putString(DnsMonitorVpnService.KEY_UPSTREAM, "127.0.0.1:9").commit()
        rule.onNodeWithContentDescription("Toggle VPN").performScrollTo().performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals("com.example.guard.vpn.START", start.action)
        // Robolectric does not run started services by itself, so the test builds the service from
        // the captured intent and delivers it, with startId 1 here and 2 for the stop.
        val service = Robolectric.buildService(DnsMonitorVpnService::class.java, start).create().startCommand(0, 1)
        assertTrue(DnsMonitorVpnService.isRunning)
        assertTrue(DnsMonitorStore.active.value)

        // Leaving the tab and coming back recomposes it, and it should then show the running
        // state.
        rule.onNodeWithText("Alertas").performClick()
        rule.onNodeWithText("Red").performClick()
        rule.onNodeWithText("Activo").assertExists()
        rule.onNodeWithContentDescription("Toggle VPN").performScrollTo().performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals("com.example.guard.vpn.STOP", stop.action)
        // Delivering STOP to the same service instance is expected to clear both running flags and
        // make the service call stopSelf.
        service.withIntent(stop).startCommand(0, 2)
        assertFalse(DnsMonitorVpnService.isRunning)
        assertFalse(DnsMonitorStore.active.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun blockedInstagramQueryGetsNxdomain() {
        DnsMonitorStore.load(app)
        DnsMonitorStore.setBlockInstagram(app, true)
        val tunnel = Tunnel(InetSocketAddress("127.0.0.1", 9))
        tunnel.send(query(0x1234, "www.instagram.com"))

        val reply = Ipv4Udp.parse(tunnel.receive())!!
        // Checks the IPv4 and UDP checksums on the raw packet the worker wrote, not only the
        // parsed fields.
        assertValidChecksums(tunnel.lastRaw)
        assertArrayEquals(dnsAddress, reply.src)
        assertArrayEquals(asker, reply.dst)
        assertEquals(53, reply.srcPort)
        assertEquals(40000, reply.dstPort)
        // Rcode 3 is NXDOMAIN, and the question name is echoed back in the reply.
        assertEquals(3, Dns.rcode(reply.payload))
        assertEquals("www.instagram.com", Dns.parseQName(reply.payload))
        val event = waitForEvent("www.instagram.com")
        assertTrue(event.blocked)
        // The logged reason names the rule that matched.
        assertTrue(event.reason.contains("instagram.com"))
    }

    @Test
    fun pausedRuleForwardsToTheUpstreamResolver() {
        // The names file gives ads.example two addresses, and port 0 lets the server pick a free
        // port.
        val names = File.createTempFile("names", ".txt").apply { writeText("ads.example 192.0.2.7 192.0.2.8\n") }
        DnsStandIn(names.toPath(), 0).use { upstream ->
            DnsMonitorStore.addCustomDomain(app, "example")
            DnsMonitorStore.setCustomDomainPaused(app, "example", true)
            val tunnel = Tunnel(InetSocketAddress("127.0.0.1", upstream.port()))
            tunnel.send(query(0x2222, "ads.example"))

            val reply = Ipv4Udp.parse(tunnel.receive())!!
            assertArrayEquals(asker, reply.dst)
            assertEquals(listOf("192.0.2.7", "192.0.2.8"), Dns.parseAnswerIps(reply.payload))
            val event = waitForEvent("ads.example")
            assertFalse(event.blocked)
            assertEquals(listOf("192.0.2.7", "192.0.2.8"), event.ips)
            // Rcode 0 marks a normal answer.
            assertEquals(0, event.rcode)
        }
    }

    @Test
    fun rulesCoverTheDomainAndNamesBelowIt() {
        DnsMonitorStore.load(app)
        DnsMonitorStore.addCustomDomain(app, "example.com")
        DnsMonitorStore.addCustomDomain(app, "off.test")
        DnsMonitorStore.setCustomDomainEnabled(app, "off.test", false)
        val names = File.createTempFile("names", ".txt").apply { writeText("notexample.com 192.0.2.9\n") }
        DnsStandIn(names.toPath(), 0).use { upstream ->
            val tunnel = Tunnel(InetSocketAddress("127.0.0.1", upstream.port()))
            // A name below a rule, matched regardless of case, and the rule's own name are
            // expected to be blocked. notexample.com only shares a suffix, off.test's rule is
            // disabled, and instagram.com is not expected to be blocked here.
            val blocked = mapOf("Ads.Example.com" to true, "example.com" to true, "notexample.com" to false, "off.test" to false, "instagram.com" to false)
            for ((name, isBlocked) in blocked) {
                tunnel.send(query(0x3333, name))
                // Consumes the reply, so the next receive returns the reply to the next query.
                tunnel.receive()
                assertEquals(name, isBlocked, waitForEvent(name).blocked)
            }
            // The reason cites the rule, not the name that was queried.
            assertEquals("Regla: example.com", waitForEvent("Ads.Example.com").reason)
        }
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), because the worker records events on its own
     * thread; the last matching entry in the list is returned.
     */
    private fun waitForEvent(domain: String): com.taltevo.guard.data.DnsEvent {
        repeat(100) {
            DnsMonitorStore.events.value.lastOrNull { it.domain == domain }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no event for $domain")
    }

    /** Packets in and out of a DnsTunnelWorker, one per read and write, as a tunnel device gives them. */
    private inner class Tunnel(upstream: InetSocketAddress) {
        /**
         * Each queue element is one whole packet, so every read or write moves exactly one packet.
         */
        private val toWorker = LinkedBlockingQueue<ByteArray>()
        private val fromWorker = LinkedBlockingQueue<ByteArray>()
        var lastRaw = ByteArray(0)

        init {
            val input = object : InputStream() {
                override fun read() = throw UnsupportedOperationException()
                // Blocks until a packet is queued, copies it whole into the buffer and returns its
                // size as the byte count.
                override fun read(b: ByteArray, off: Int, len: Int): Int = toWorker.take().also { it.copyInto(b, off) }.size
            }
            val output = object : OutputStream() {
                override fun write(b: Int) = throw UnsupportedOperationException()
                // Copies the written range, so the queued packet stays separate from a buffer the
                // worker may reuse.
                override fun write(b: ByteArray, off: Int, len: Int) { fromWorker.put(b.copyOfRange(off, off + len)) }
            }
            val worker = DnsTunnelWorker(app, input, output, upstream)
            // A daemon thread keeps a worker still blocked on take() from holding the JVM open
            // after the test.
            thread(isDaemon = true, block = worker::run)
        }

        /**
         * Wraps the query in a packet from asker port 40000 to dnsAddress port 53.
         */
        fun send(dns: ByteArray) = toWorker.put(Ipv4Udp.build(asker, dnsAddress, 40000, 53, dns))

        fun receive(): ByteArray {
            // Waits up to 5 s; lastRaw keeps the packet so the checksums can be checked
            // afterwards.
            lastRaw = fromWorker.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no reply")
            return lastRaw
        }
    }
}
