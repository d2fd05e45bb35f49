package dev.ellenex.osmosis.stream

import dev.ellenex.osmosis.duml.DjiMessage

/**
 * Camera→phone DUML frame reassembly. Notifications can split or concatenate frames, so bytes are accumulated and
 * cut out on the next `0x55`; a trailing partial frame is carried into the next batch.
 */
class DumlReassembler {
    private var carry = ByteArray(0)

    fun feed(raw: ByteArray): List<DjiMessage> {
        // Leftover bytes from the previous call go first, so a frame split across notifications is
        // rebuilt in order.
        val buf = carry + raw
        val out = mutableListOf<DjiMessage>()
        var i = 0
        while (i < buf.size) {
            if ((buf[i].toInt() and 0xFF) != 0x55) {
                i++
                continue
            }
            if (i + 1 >= buf.size) break // length byte not here yet
            // The byte after 0x55 is the whole frame length, header included: 0x55 0x0E means 14
            // bytes starting at i.
            val len = buf[i + 1].toInt() and 0xFF
            // A length under 2 cannot cover its own header, so this 0x55 is junk and scanning moves
            // past it.
            if (len < 2) {
                i++
                continue
            }
            if (i + len > buf.size) break // frame incomplete — carry it
            try {
                out.add(DjiMessage.fromBytes(buf.copyOfRange(i, i + len)))
            } catch (_: Exception) {
                // A frame that fails to decode is dropped: scanning moves past its 0x55 to the next
                // one.
                i++
                continue
            }
            i += len
        }
        // Everything from the first unconsumed 0x55 onward is kept for the next call.
        carry = if (i >= buf.size) ByteArray(0) else buf.copyOfRange(i, buf.size)
        // Carry is capped at 512 bytes so an unterminated stream can't grow without bound.
        if (carry.size > 512) carry = ByteArray(0) // runaway guard
        return out
    }
}
