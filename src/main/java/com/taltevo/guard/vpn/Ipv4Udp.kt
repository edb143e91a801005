package com.taltevo.guard.vpn

/** An IPv4/UDP datagram as it crosses the tunnel: addresses, ports and the UDP payload. */
class Ipv4Udp(
    val src: ByteArray,
    val dst: ByteArray,
    val srcPort: Int,
    val dstPort: Int,
    val payload: ByteArray,
) {
    companion object {
        /** Reads an IPv4 packet carrying UDP, or null for anything else or a malformed one. */
        fun parse(p: ByteArray): Ipv4Udp? {
            if (p.size < 28 || (p[0].toInt() shr 4) and 0xF != 4 || p[9].toInt() != 17) return null
            val ihl = (p[0].toInt() and 0xF) * 4
            val total = Dns.u16(p, 2)
            if (ihl < 20 || total > p.size || ihl + 8 > total) return null
            val udpLen = Dns.u16(p, ihl + 4)
            if (udpLen < 8 || ihl + udpLen > total) return null
            return Ipv4Udp(
                src = p.copyOfRange(12, 16),
                dst = p.copyOfRange(16, 20),
                srcPort = Dns.u16(p, ihl),
                dstPort = Dns.u16(p, ihl + 2),
                payload = p.copyOfRange(ihl + 8, ihl + udpLen),
            )
        }

        /** An IPv4/UDP packet with a 20-byte header and both checksums filled in. */
        fun build(src: ByteArray, dst: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
            val udpLen = 8 + payload.size
            val p = ByteArray(20 + udpLen)
            p[0] = 0x45
            put16(p, 2, p.size)
            p[8] = 64 // TTL
            p[9] = 17 // UDP
            src.copyInto(p, 12)
            dst.copyInto(p, 16)
            put16(p, 10, checksum(p, 0, 20, 0))
            put16(p, 20, srcPort)
            put16(p, 22, dstPort)
            put16(p, 24, udpLen)
            payload.copyInto(p, 28)
            // The UDP checksum covers a pseudo-header: both addresses, the protocol and the length.
            val pseudo = sum(p, 12, 8) + 17 + udpLen
            val udpSum = checksum(p, 20, udpLen, pseudo)
            put16(p, 26, if (udpSum == 0) 0xFFFF else udpSum)
            return p
        }

        /** The Internet checksum (RFC 1071) of p[off until off+len] plus an initial [carry] sum. */
        private fun checksum(p: ByteArray, off: Int, len: Int, carry: Long): Int {
            var s = sum(p, off, len) + carry
            while (s shr 16 != 0L) s = (s and 0xFFFF) + (s shr 16)
            return (s.inv() and 0xFFFF).toInt()
        }

        private fun sum(p: ByteArray, off: Int, len: Int): Long {
            var s = 0L
            var i = 0
            while (i < len) {
                val hi = p[off + i].toInt() and 0xFF
                val lo = if (i + 1 < len) p[off + i + 1].toInt() and 0xFF else 0
                s += (hi shl 8) or lo
                i += 2
            }
            return s
        }

        private fun put16(b: ByteArray, off: Int, v: Int) {
            b[off] = (v shr 8).toByte()
            b[off + 1] = v.toByte()
        }
    }
}
