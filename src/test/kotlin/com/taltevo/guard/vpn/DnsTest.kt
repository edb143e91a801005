package com.taltevo.guard.vpn

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DnsTest {
    private fun bytes(vararg v: Int) = v.map { it.toByte() }.toByteArray()

    /** A response to [q] with the given answer records (type, rdata), each named by a pointer. */
    private fun response(q: ByteArray, vararg answers: Pair<Int, ByteArray>): ByteArray {
        val head = q.copyOf()
        head[2] = 0x81.toByte(); head[3] = 0x80.toByte(); head[7] = answers.size.toByte()
        return answers.fold(head) { acc, (type, data) -> acc + bytes(0xC0, 12, 0, type, 0, 1, 0, 0, 0, 60, 0, data.size) + data }
    }

    @Test
    fun queryNames() {
        assertEquals("www.example.com", Dns.parseQName(query(1, "www.example.com")))
        assertNull(Dns.parseQName(ByteArray(11)))
        // No question, a root name, a compressed name and a label running past the end.
        assertNull(Dns.parseQName(query(1, "a.example").also { it[5] = 0 }))
        assertNull(Dns.parseQName(ByteArray(12).also { it[5] = 1 } + bytes(0, 0, 1, 0, 1)))
        assertNull(Dns.parseQName(ByteArray(12).also { it[5] = 1 } + bytes(0xC0, 12)))
        assertNull(Dns.parseQName(ByteArray(12).also { it[5] = 1 } + bytes(9, 'a'.code)))
    }

    @Test
    fun answerAddresses() {
        val q = query(7, "a.example")
        val v6 = ByteArray(16).also { it[0] = 0x20; it[1] = 0x01; it[15] = 1 }
        val r = response(q, 1 to bytes(192, 0, 2, 1), 28 to v6, 1 to bytes(192, 0, 2, 1), 5 to bytes(1, 0), 1 to bytes(1, 2, 3))
        assertEquals(listOf("192.0.2.1", "2001:0:0:0:0:0:0:1"), Dns.parseAnswerIps(r))
        // A cut answer keeps what was read; a broken question gives nothing.
        assertEquals(listOf("192.0.2.1"), Dns.parseAnswerIps(r.copyOf(q.size + 16 + 5)))
        assertEquals(emptyList<String>(), Dns.parseAnswerIps(r.copyOf(15)))
        val many = response(q, *Array(12) { 1 to bytes(10, 0, 0, it) })
        assertEquals(10, Dns.parseAnswerIps(many).size)
        assertEquals(0, Dns.rcode(r))
        assertEquals(-1, Dns.rcode(ByteArray(3)))
    }

    @Test
    fun nxdomainEchoesTheQuestion() {
        val q = query(0xBEEF, "x.instagram.com") + bytes(0, 0, 41) // trailing data is dropped
        val r = Dns.buildNxdomainResponse(q)!!
        assertArrayEquals(bytes(0xBE, 0xEF, 0x81, 0x83, 0, 1, 0, 0, 0, 0, 0, 0), r.copyOf(12))
        assertArrayEquals(q.copyOfRange(12, q.size - 3), r.copyOfRange(12, r.size))
        assertEquals(3, Dns.rcode(r))
        // Without recursion desired the answer does not claim it.
        assertEquals(0x80, Dns.buildNxdomainResponse(q.copyOf().also { it[2] = 0 })!![2].toInt() and 0xFF)
        assertNull(Dns.buildNxdomainResponse(q.copyOf(20)))
        assertNull(Dns.buildNxdomainResponse(q.copyOf().also { it[5] = 0 }))
    }
}
