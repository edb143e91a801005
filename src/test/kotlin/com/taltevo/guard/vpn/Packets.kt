package com.taltevo.guard.vpn

import org.junit.Assert.assertEquals

/** A DNS query for [name], type A, with recursion desired. */
fun query(id: Int, name: String, type: Int = 1): ByteArray {
    val qname = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + 0.toByte()
    val header = listOf(id shr 8, id, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0).map { it.toByte() }
    return (header + qname + listOf(0, type, 0, 1).map { it.toByte() }).toByteArray()
}

/** Both the IPv4 header's and the UDP checksum (with its pseudo-header) sum to 0xFFFF. */
fun assertValidChecksums(p: ByteArray) {
    fun sum(words: List<Int>): Int {
        var s = words.sum()
        while (s > 0xFFFF) s = (s and 0xFFFF) + (s shr 16)
        return s
    }
    fun words(from: Int, to: Int) = (from until to step 2).map {
        ((p[it].toInt() and 0xFF) shl 8) or (if (it + 1 < to) p[it + 1].toInt() and 0xFF else 0)
    }
    assertEquals(0xFFFF, sum(words(0, 20)))
    assertEquals(p.size, ((p[2].toInt() and 0xFF) shl 8) or (p[3].toInt() and 0xFF))
    assertEquals(0xFFFF, sum(words(12, 20) + 17 + (p.size - 20) + words(20, p.size)))
}
