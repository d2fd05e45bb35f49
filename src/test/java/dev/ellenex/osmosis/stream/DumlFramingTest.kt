/*
 * Checks DjiMessage against one known 14-byte frame in both directions, and that fromBytes refuses
 * damaged or short input. Then feeds DumlReassembler chunks that are split, joined, preceded by
 * noise or corrupt, and checks that it returns exactly the whole valid frames.
 */
package dev.ellenex.osmosis.stream

import dev.ellenex.osmosis.duml.DjiMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DumlFramingTest {
    private val known = bytes(0x55, 0x0E, 0x04, 0x66, 0x2A, 0x28, 0xDE, 0x2F, 0x40, 0x00, 0x4F, 0x01, 0x54, 0xC8)
    /**
     * Shaped like ShadowCamera's reply to 7/0x45 with payload 0, 2: type 0x450780, 15 bytes once
     * encoded.
     */
    private val other = DjiMessage(0x2A28, 7, 0x450780, bytes(0, 2)).encode()

    @Test
    fun parsesAndEncodesTheKnownFrame() {
        val m = DjiMessage.fromBytes(known)
        assertEquals(listOf(0x282A, 0x2FDE, 0x40, 0x00, 0x4F), listOf(m.target, m.id, m.flags, m.cmdSet, m.cmdId))
        assertArrayEquals(bytes(0x01), m.payload)
        assertArrayEquals(known, m.encode())
    }

    @Test
    fun refusesABadFrame() {
        // Index 3 is the header CRC, and the last index is the high byte of the frame CRC.
        for (i in listOf(3, known.size - 1)) {
            val bad = known.copyOf().also { it[i] = (it[i] + 1).toByte() }
            assertThrows(IllegalArgumentException::class.java) { DjiMessage.fromBytes(bad) }
        }
        // Thirteen bytes pass the minimum-size check but not the length byte, which says 14.
        assertThrows(IllegalArgumentException::class.java) { DjiMessage.fromBytes(known.copyOf(13)) }
    }

    @Test
    fun reassemblesSplitJoinedAndNoisyFrames() {
        val r = DumlReassembler()
        assertEquals(0, r.feed(known.copyOf(5)).size)
        assertEquals(listOf(0x2FDE), r.feed(known.copyOfRange(5, known.size)).map { it.id })
        assertEquals(listOf(0x2FDE, 7), r.feed(known + other).map { it.id })
        assertEquals(listOf(7), r.feed(bytes(0x00, 0x13) + other).map { it.id })
        val corrupt = known.copyOf().also { it[it.size - 1] = 0 }
        // A frame with a broken CRC, followed by a stray start byte, must not swallow the good
        // frame that comes after them.
        assertEquals(listOf(7), r.feed(corrupt + bytes(0x55, 0x01) + other).map { it.id })
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
}
