package com.taltevo.guard.vpn

import java.net.InetAddress

/**
 * Minimal DNS message (RFC 1035) helpers: pulling the queried name, reading
 * answer addresses, and building an RCODE 3 (NXDOMAIN) response by echoing the
 * query. Handles name-compression pointers when skipping names.
 */
object Dns {

    /** Extracts the first QNAME (dot-joined), or null if malformed. */
    fun parseQName(msg: ByteArray): String? {
        if (msg.size < 12) return null
        val qdCount = u16(msg, 4)
        if (qdCount < 1) return null
        val labels = ArrayList<String>()
        var i = 12
        while (i < msg.size) {
            val len = msg[i].toInt() and 0xFF
            i++
            if (len == 0) break
            // A compression pointer byte (0xC0 and up) also exceeds 63, so a compressed question
            // name yields null and is not followed.
            if (len > 63 || i + len > msg.size) return null
            labels.add(String(msg, i, len, Charsets.UTF_8))
            i += len
        }
        // A root name, with a zero length byte right at offset 12, gives no labels and so returns
        // null.
        return labels.takeIf { it.isNotEmpty() }?.joinToString(".")
    }

    /** The RCODE nibble of the flags field (low 4 bits of byte 3). */
    fun rcode(msg: ByteArray): Int {
        if (msg.size < 4) return -1
        // For flags 0x8183 this gives 3.
        return u16(msg, 2) and 0x000F
    }

    /**
     * Returns the A/AAAA address strings found in a response's ANSWER section.
     * Returns an empty list if the header or question section is malformed; a
     * truncated answer section yields the addresses read so far. The complete
     * result is de-duplicated and capped to 10 records.
     */
    fun parseAnswerIps(msg: ByteArray): List<String> {
        if (msg.size < 12) return emptyList()
        val qd = u16(msg, 4)
        val an = u16(msg, 6)
        var i = 12
        // Skip the question section.
        repeat(qd) {
            i = skipName(msg, i)
            if (i < 0 || i + 4 > msg.size) return emptyList()
            i += 4 // qtype + qclass
        }
        val out = ArrayList<String>()
        repeat(an) {
            i = skipName(msg, i)
            if (i < 0 || i + 10 > msg.size) return out
            val type = u16(msg, i); i += 2
            i += 2 + 4 // class + ttl
            val rdLen = u16(msg, i); i += 2
            if (i + rdLen > msg.size) return out
            when {
                // Checking rdLen keeps getByAddress from getting a wrong-length array, which it
                // rejects with an exception.
                type == 1 && rdLen == 4 -> // A
                    out.add(InetAddress.getByAddress(msg.copyOfRange(i, i + 4)).hostAddress)
                type == 28 && rdLen == 16 -> // AAAA
                    out.add(InetAddress.getByAddress(msg.copyOfRange(i, i + 16)).hostAddress)
            }
            i += rdLen
        }
        // De-duplicating before the cap means repeated addresses do not use up any of the 10
        // slots.
        return out.distinct().take(10)
    }

    /** Builds an NXDOMAIN response for [query]. Returns null if the query is too short or malformed. */
    fun buildNxdomainResponse(query: ByteArray): ByteArray? {
        if (query.size < 12) return null
        val qdCount = u16(query, 4)
        if (qdCount < 1) return null
        val qEnd = skipName(query, 12)
        if (qEnd < 0 || qEnd + 4 > query.size) return null

        // QR=1, opcode=0, RD copied from query, RA=1, RCODE=3.
        val reqFlags = u16(query, 2)
        // For a query with flags 0x0100 (RD set), this gives 0x8183.
        val flags = 0x8000 or (reqFlags and 0x0100) or 0x0080 or 0x0003

        val out = byteArrayOf(
            query[0], query[1],
            ((flags shr 8) and 0xFF).toByte(), (flags and 0xFF).toByte(),
            query[4], query[5], // QDCOUNT
            0, 0,               // ANCOUNT
            0, 0,               // NSCOUNT
            0, 0,               // ARCOUNT
        )
        return out + query.copyOfRange(12, qEnd + 4)
    }

    /** Index just past the name starting at [start], or -1 on malformed input. */
    private fun skipName(msg: ByteArray, start: Int): Int {
        var i = start
        if (i >= msg.size) return -1
        while (i < msg.size) {
            val len = msg[i].toInt() and 0xFF
            when {
                len == 0 -> return i + 1
                // A pointer ends the name after its two bytes. Its target is not read or checked.
                len and 0xC0 == 0xC0 -> return if (i + 1 >= msg.size) -1 else i + 2
                len > 63 -> return -1
                else -> i += 1 + len
            }
        }
        // Reached the end of the message without a terminating zero length or pointer.
        return -1
    }

    internal fun u16(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)
}
