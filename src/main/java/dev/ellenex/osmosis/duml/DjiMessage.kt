/*
 * Turns a message into one DUML frame and back, checking start byte, length and both checksums on
 * the way in. encode and fromBytes share the same little-endian helpers and the one bit-by-bit CRC
 * routine, so a frame encoded here always parses. fromBytes takes exactly one whole frame, so a
 * byte stream must be split into frames before it is called.
 */
package dev.ellenex.osmosis.duml

/**
 * One DUML frame. [target] is the receiver byte over the sender byte, [id] the sequence id and [type] the command
 * id over the command set over the command type byte ([flags]), each read little-endian as on the wire.
 */
class DjiMessage(
    val target: Int,
    val id: Int,
    val type: Int,
    val payload: ByteArray,
) {
    val flags: Int get() = type and 0xFF
    val cmdSet: Int get() = type shr 8 and 0xFF
    val cmdId: Int get() = type shr 16 and 0xFF

    /** 0x55, length (whole frame), version, CRC-8 of those, target, id, type, payload, CRC-16 of all before it. */
    fun encode(): ByteArray {
        // The 11 header bytes plus the payload plus the 2-byte CRC-16: a 1-byte payload gives 14
        // (0x0E), as in the known test frame.
        val len = HEADER + payload.size + 2
        // Byte 2 carries the length's bits 8–9 in its low two bits, under the fixed 0x04, so only
        // lengths up to 1023 fit. For 14 the bytes are 0x0E, 0x04.
        val head = byteArrayOf(0x55, len.toByte(), (len shr 8 and 0x03 or 0x04).toByte())
        val body = head + crc(head, 0x77, 0x8C).toByte() + le(target, 2) + le(id, 2) + le(type, 3) + payload
        return body + le(crc(body, 0x3692, 0x8408), 2)
    }

    companion object {
        private const val HEADER = 11

        /** Parses one whole frame; throws on a bad start byte, a length that doesn't match or a wrong CRC. */
        fun fromBytes(bytes: ByteArray): DjiMessage {
            require(bytes.size >= HEADER + 2 && bytes[0] == 0x55.toByte()) { "not a DUML frame" }
            // Reads the same 10-bit length back and compares it with the array size, so extra
            // trailing bytes fail as surely as missing ones.
            require(u(bytes, 1, 1) or (u(bytes, 2, 1) and 0x03 shl 8) == bytes.size) { "frame length doesn't match" }
            require(crc(bytes.copyOf(3), 0x77, 0x8C) == u(bytes, 3, 1)) { "bad header CRC" }
            require(crc(bytes.copyOf(bytes.size - 2), 0x3692, 0x8408) == u(bytes, bytes.size - 2, 2)) { "bad frame CRC" }
            // The fields sit at fixed offsets: target at 4–5, id at 6–7, type at 8–10. The payload
            // is everything between the header and the final CRC, so it may be empty.
            return DjiMessage(u(bytes, 4, 2), u(bytes, 6, 2), u(bytes, 8, 3), bytes.copyOfRange(HEADER, bytes.size - 2))
        }

        private fun u(
            b: ByteArray,
            at: Int,
            n: Int,
        ): Int = (0 until n).sumOf { (b[at + it].toInt() and 0xFF) shl (8 * it) }

        private fun le(
            v: Int,
            n: Int,
        ) = ByteArray(n) { (v shr (8 * it)).toByte() }

        /** Reflected CRC, bit by bit: CRC-8 is seed 0x77, poly 0x8C; CRC-16 is seed 0x3692, poly 0x8408. */
        private fun crc(
            data: ByteArray,
            seed: Int,
            poly: Int,
        ): Int {
            // Every byte is folded into the low bits and shifted right eight times. Each shift
            // that drops a 1 bit XORs in the poly, so the result stays within the poly's width: 8
            // bits for the header, 16 for the frame.
            var c = seed
            for (b in data) {
                c = c xor (b.toInt() and 0xFF)
                repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor poly else c ushr 1 }
            }
            return c
        }
    }
}
