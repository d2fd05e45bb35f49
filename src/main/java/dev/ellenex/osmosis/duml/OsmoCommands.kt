/*
 * Builds each phone-to-camera command as a ready-to-write frame. Each builder packs the payload,
 * and frame adds the fixed target, the command's set, id and flags, and the next sequence id from
 * one shared counter before encoding. Because the counter is an AtomicInteger, commands may be
 * built from any thread without handing out the same id twice in a row.
 */
package dev.ellenex.osmosis.duml

import java.util.concurrent.atomic.AtomicInteger

/**
 * The phone→camera commands of the live-stream flow, each a whole encoded frame from the app (sender 0x2A) to the
 * camera (receiver 0x28) with the next sequence id. Strings go as a length byte and their UTF-8 bytes, numbers
 * little-endian. Commands 2/0x8E carry their operation in payload byte 0.
 */
object OsmoCommands {
    const val SESSION_WAKE = 1
    const val SESSION_KEEPALIVE = 0

    /** Answers the camera's 0/0x81 request: status 0 and the app's name. */
    val APP_DEVICE_INFO: ByteArray = byteArrayOf(0) + str("Osmosis")

    private const val TARGET = 0x282A
    private val seq = AtomicInteger()

    /** Pings want no reply: the camera answers a wake with its 0/0x81 request and a keepalive with a 13/2 push. */
    fun sessionPing(kind: Int) = frame(0x00, 0x4F, byteArrayOf(kind.toByte()), flags = 0x00)

    fun setPairingPin(
        pin: String,
        identifier: String,
    ) = frame(0x07, 0x45, str(identifier) + str(pin))

    fun prepareLiveStreamStage1() = frame(0x02, 0xE1, byteArrayOf(1))

    fun prepareLiveStreamStage2() = frame(0x02, 0x8E, byteArrayOf(1))

    fun connectWifi(
        ssid: String,
        psk: String,
    ) = frame(0x07, 0x47, str(ssid) + str(psk))

    // The Action 5 Pro takes stabilization and the stream configuration only with a model byte of 1 (0 before it).
    fun setImageStabilization(
        eis: Int,
        action5Pro: Boolean,
    ) = frame(0x02, 0x8E, byteArrayOf(2, eis.toByte(), model(action5Pro)))

    fun configureStream(
        resolution: Int,
        bitrateKbps: Int,
        fps: Int,
        url: String,
        action5Pro: Boolean,
    ): ByteArray {
        val u = url.toByteArray()
        // The bitrate goes as two little-endian bytes, so 6000 kbps (0x1770) becomes 0x70, 0x17;
        // resolution and fps keep only their low byte.
        val head = byteArrayOf(resolution.toByte(), bitrateKbps.toByte(), (bitrateKbps shr 8).toByte(), fps.toByte())
        // After the model byte at offset 4 come the URL's length as two little-endian bytes
        // (offsets 5–6), then the URL itself from offset 7.
        return frame(0x08, 0x78, head + model(action5Pro) + u.size.toByte() + (u.size shr 8).toByte() + u)
    }

    fun startStream() = frame(0x02, 0x8E, byteArrayOf(3))

    fun stopStream() = frame(0x02, 0x8E, byteArrayOf(4))

    private fun model(action5Pro: Boolean): Byte = if (action5Pro) 1 else 0

    /**
     * The length byte keeps only the low 8 bits, so each string must stay within 255 UTF-8 bytes.
     */
    private fun str(s: String): ByteArray = s.toByteArray().let { byteArrayOf(it.size.toByte()) + it }

    /**
     * The type packs id shl 16, set shl 8 and flags, so setPairingPin gives 0x450740. Masking with
     * 0xFFFF keeps the sequence id within 0–65535, even after the Int counter overflows.
     */
    private fun frame(
        set: Int,
        id: Int,
        payload: ByteArray,
        flags: Int = 0x40,
    ) = DjiMessage(TARGET, seq.incrementAndGet() and 0xFFFF, id shl 16 or (set shl 8) or flags, payload).encode()
}
