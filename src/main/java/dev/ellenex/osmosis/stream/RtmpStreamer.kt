/*
 * Runs one BLE session with the camera that ends with the camera streaming to the RTMP URL in the
 * settings. start() connects through GattClient, runs a one-second keepalive and a 15 s ready
 * guard on the main looper, and holds the settings until onReady. onReady starts a worker thread
 * that runs runSequence. That thread sends each command through request() and waits on [lock]
 * until onNotification stores a matching reply. The `closed` flag is set under [lock] by stop,
 * fail or onDisconnected, and whichever sets it first sends the single onDone.
 */
package dev.ellenex.osmosis.stream

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import dev.ellenex.osmosis.ble.GattClient
import dev.ellenex.osmosis.duml.DjiMessage
import dev.ellenex.osmosis.duml.OsmoCommands
import java.util.UUID

/**
 * Drives the whole RTMP-to-custom-URL flow over BLE: connect → GATT ready → keepalive → SetPairingPIN (+ APP PUSH the camera asks for) → PrepareLiveStream stages
 * → ConnectToWiFi → (stabilization) → ConfigureStreaming → StartStreaming → frames flow. Synchronous commands are serialized on [lock]: the
 * notification thread records replies into [reply]; the worker thread sends and waits.
 *
 * Stop: send StopStreaming → disconnect.
 */
class RtmpStreamer(
    private val context: Context,
    private val listener: Listener,
) : GattClient.Listener {
    /**
     * These callbacks can arrive off the main thread: steps come from the worker thread, and
     * battery updates come from the notification callback.
     */
    interface Listener {
        fun onLog(s: String)

        fun onStep(step: String)

        fun onStreaming()

        fun onDone(reason: String)

        /** Camera battery %, taken from the 13/2 push. */
        fun onBattery(pct: Int)
    }

    /**
     * The byte fields are passed unchanged to the OsmoCommands builders, and pin and identifier go
     * into SetPairingPIN.
     */
    data class StreamSettings(
        val ssid: String,
        val psk: String,
        val url: String,
        val resolutionByte: Int,
        val bitrateKbps: Int,
        val fpsByte: Int,
        val eisByte: Int?, // null → stabilization step is skipped
        val action5Pro: Boolean,
        val pin: String,
        val identifier: String,
    )

    /**
     * Runs the keepalive, the ready guard and the delayed launch of the sequence.
     */
    private val main = Handler(Looper.getMainLooper())
    private var gatt: GattClient? = null
    /**
     * Monitor for the wait/notify handoff of [reply], and guard for the check-and-set of `closed`.
     */
    private val lock = Object()
    /**
     * Holds only one message, so a newer notification replaces one the worker has not yet taken.
     */
    private var reply: DjiMessage? = null
    /**
     * Set by the notification thread when the camera sends its 7/0x46 request, and read by the
     * worker in pair() and request().
     */
    private var pairApproved = false

    /**
     * Becomes true in onReady; until then keepalive ticks without pinging.
     */
    @Volatile
    private var ready = false

    /**
     * Once true, stop and fail return early and awaitReply stops waiting.
     */
    @Volatile
    private var closed = false
    /**
     * Kept until onReady, which starts the sequence with it.
     */
    private var pendingSettings: StreamSettings? = null

    /** True once StartStreaming got its ack — used to detect an unexpected mid-stream disconnect. */
    @Volatile
    var isStreaming = false
        private set

    /**
     * The sentinel makes the first valid battery reading always differ, so it is always logged.
     */
    private var lastBattery = Int.MIN_VALUE
    private var lastBatteryLogMs = 0L

    /**
     * Connects and, once the GATT handshake completes, runs the whole flow.
     */
    fun start(
        device: BluetoothDevice,
        settings: StreamSettings,
    ) {
        listener.onLog("RTMP: connecting to ${device.address}")
        gatt = GattClient(context, this, includeExtras = true)
        // Flags are reset before connecting so callbacks from this connection never see an old
        // `closed` or `ready`.
        closed = false
        ready = false
        pendingSettings = settings
        gatt!!.connect(device)
        // Scheduled at once, but it only sends pings after `ready` is set.
        main.postDelayed(keepalive, KEEPALIVE_MS)
        main.postDelayed(readyGuard, READY_TIMEOUT_MS)
    }

    /** Back out gracefully: StopStreaming if live, then disconnect. */
    fun stop() {
        // Check-and-set under the lock so that stop, fail and onDisconnected together produce only
        // one onDone.
        synchronized(lock) {
            if (closed) return
            closed = true
        }
        // StopStreaming is written while the link is still up; no reply is awaited.
        if (isStreaming) {
            listener.onLog("RTMP: sending stop")
            gatt?.writeCommand(OsmoCommands.stopStream())
            isStreaming = false
        }
        disconnect()
        listener.onDone("Stream stopped")
    }

    private fun disconnect() {
        // Sets `closed` again here because callers may not have set it.
        closed = true
        main.removeCallbacks(keepalive)
        main.removeCallbacks(readyGuard)
        // Wake any worker parked on awaitReply so it sees `closed` and stops writing to a dead link.
        synchronized(lock) { lock.notifyAll() }
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    /**
     * Sends a keepalive ping every second, but only while the GATT link is ready.
     */
    private val keepalive: Runnable = object : Runnable {
        // Reposts itself until closed, so pings start by themselves once `ready` turns true.
        override fun run() {
            if (closed) return
            if (ready) {
                gatt?.writeCommand(OsmoCommands.sessionPing(OsmoCommands.SESSION_KEEPALIVE))
            }
            main.postDelayed(this, KEEPALIVE_MS)
        }
    }

    /** Guard: if GATT never becomes ready, bail with a clear message. */
    private val readyGuard = Runnable {
        if (!closed && !ready) {
            listener.onLog("RTMP: GATT not ready after 15s")
            fail("Couldn't reach the camera")
        }
    }

    /**
     * Waits for a synchronous (0x80) reply matching [set]/[id], up to [timeoutMs]. Returns it or null on timeout.
     */
    private fun awaitReply(
        set: Int,
        id: Int,
        timeoutMs: Long,
    ): DjiMessage? {
        // The deadline is absolute, so wakeups by unrelated messages don't extend the wait. With
        // 8000 ms and a wake at 3000 ms, it waits at most 5000 ms more.
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (!closed) {
                val m = reply
                // Flag bit 0x80 marks a reply. A match is taken out of the slot so it can't
                // satisfy a later request.
                if (m != null && m.flags and 0x80 != 0 && m.cmdSet == set && m.cmdId == id) {
                    reply = null
                    return m
                }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                // Releases the lock while waiting. onNotification, disconnect, onDisconnected and
                // the pairing approval wake it.
                lock.wait(left)
            }
        }
        // Reached only when the link closes during the wait.
        return null
    }

    /**
     * Sends a synchronous command and waits for its reply, resending up to [attempts] times on a missed reply.
     * Once pairing has been approved, a missed SetPairingPIN reply is not resent.
     */
    private fun request(
        frame: ByteArray,
        set: Int,
        id: Int,
        what: String,
        attempts: Int = 2,
    ): DjiMessage? {
        // With the default of 2 attempts of 8 s each, a step can take up to 16 s; ConnectToWiFi's
        // 3 attempts can take up to 24 s.
        for (attempt in 1..attempts) {
            // Clearing first keeps a stale reply from an earlier send from being matched.
            synchronized(lock) { reply = null }
            // A failed write, or no client, is only logged, and the reply is still awaited.
            val ok = gatt?.writeCommand(frame) ?: false
            listener.onLog("RTMP: sent $what ok=$ok (attempt $attempt)")
            awaitReply(set, id, STEP_TIMEOUT_MS)?.let { return it }
            // Lets pair() see the approval at once instead of waiting through another resend.
            if (pairApproved && set == 0x07 && id == 0x45) return null // pairing already approved — no resend
            listener.onLog("RTMP: no reply to $what")
            if (attempt == attempts) return null
        }
        return null
    }

    private fun pair(s: StreamSettings): Boolean {
        pairApproved = false
        // Each loop can take up to 16 s in request(), so the last try may run past the 60 s
        // deadline.
        val deadline = System.currentTimeMillis() + PAIR_TIMEOUT_MS
        while (!closed && System.currentTimeMillis() < deadline) {
            val m = request(OsmoCommands.setPairingPin(s.pin, identifier = s.identifier), 0x07, 0x45, "SetPairingPIN")
            // The code is payload byte 1, or -1 if there is no reply or the payload is too short;
            // for example, payload 00 02 gives 2.
            val code = m?.payload?.takeIf { it.size >= 2 }?.get(1)?.toInt()?.and(0xFF) ?: -1
            // code 01 = already paired → proceed; 02 = waiting for approval on the camera
            when {
                code == 0x01 -> {
                    listener.onLog("RTMP: already paired")
                    return true
                }
                code == 0x02 -> {
                    listener.onStep("Approve pairing on the camera")
                }
            }
            // Set when the camera's 7/0x46 request arrives, even if no SetPairingPIN reply came.
            if (pairApproved) return true
        }
        return false
    }

    private fun runSequence(s: StreamSettings) {
        try {
            listener.onStep("Pairing")
            if (!pair(s)) return fail("Camera did not approve pairing")

            listener.onStep("Preparing the stream")
            val pl = request(OsmoCommands.prepareLiveStreamStage1(), 2, 0xE1, "prepare (stage 1)")
            // Stage 1 passes only if payload byte 0 is 0x00.
            val firstByte = pl?.payload?.takeIf { it.isNotEmpty() }?.get(0)?.toInt() ?: -1
            if (pl == null || firstByte != 0x00) return fail("Camera refused prepare stage 1")

            // Any stage 2 reply is accepted, whatever its content.
            request(OsmoCommands.prepareLiveStreamStage2(), 2, 0x8E, "prepare (stage 2)")
                ?: return fail("No reply to prepare stage 2")

            listener.onStep("Joining ${s.ssid}")
            val wifi = request(OsmoCommands.connectWifi(s.ssid, s.psk), 7, 0x47, "ConnectToWiFi", attempts = 3)
            // The Wi-Fi reply must have at least 2 bytes, with 0 as the first byte.
            if (wifi == null || wifi.payload.size < 2 || wifi.payload[0].toInt() != 0) {
                return fail("Camera could not join ${s.ssid}")
            }

            s.eisByte?.let {
                listener.onStep("Stabilization")
                if (request(OsmoCommands.setImageStabilization(it, s.action5Pro), 2, 0x8E, "SetImageStabilization") == null) {
                    return fail("No reply to the stabilization command")
                }
            }

            listener.onStep("Configuring")
            val cfg = OsmoCommands.configureStream(s.resolutionByte, s.bitrateKbps, s.fpsByte, s.url, s.action5Pro)
            val cp = request(cfg, 8, 0x78, "ConfigureStreaming")
            if (cp == null) return fail("No reply to the stream configuration")
            // An empty reply payload counts as accepted; only a nonzero first byte rejects.
            if (cp.payload.isNotEmpty() && cp.payload[0].toInt() != 0) return fail("Camera rejected the stream configuration")

            listener.onStep("Starting")
            request(OsmoCommands.startStream(), 2, 0x8E, "StartStreaming") ?: return fail("No reply to the start command")
            // Set before onStreaming so that a later stop() sends StopStreaming.
            isStreaming = true
            listener.onStep("Streaming")
            listener.onStreaming()
        } catch (e: Exception) {
            // Any exception in the sequence ends the session through fail, which disconnects.
            fail("RTMP flow crashed: ${e.message}")
        }
    }

    private fun fail(reason: String) {
        // Same check-and-set as stop(); the second caller returns without reporting.
        synchronized(lock) {
            if (closed) return
            closed = true
        }
        isStreaming = false
        listener.onLog("RTMP: $reason")
        disconnect()
        listener.onDone(reason)
    }

    // --- GattClient.Listener -------------------------------------------------

    private val reassembler = DumlReassembler()

    override fun onLog(s: String) = listener.onLog(s)

    override fun onReady(gatt: GattClient) {
        ready = true
        main.removeCallbacks(readyGuard)
        listener.onLog("RTMP: GATT ready — waking the session")
        gatt.writeCommand(OsmoCommands.sessionPing(OsmoCommands.SESSION_WAKE))
        // After a 120 ms pause the worker thread starts, and it checks `closed` at that moment, so
        // a stop during the pause keeps the sequence from running.
        main.postDelayed({ if (!closed) pendingSettings?.let { s -> Thread { runSequence(s) }.start() } }, 120L)
    }

    override fun onNotification(
        sourceChar: UUID,
        raw: ByteArray,
        parsed: DjiMessage?,
    ) {
        // One notification can give zero, one or several messages; the `parsed` argument is not
        // used.
        for (msg in reassembler.feed(raw)) {
            when {
                msg.flags == 0x40 -> {
                    // Camera-initiated request: answer it with the target bytes swapped and an ack type.
                    val newReceiver = ((msg.target and 0xFF) shl 8) or ((msg.target shr 8) and 0xFF)
                    // Keeps the type's upper bits and sets the low byte to 0xC0, e.g. 0x123440
                    // becomes 0x1234C0.
                    val respType = (msg.type and 0xFFFF00) or 0xC0
                    val respPayload =
                        if (msg.cmdSet == 0x00 && msg.cmdId == 0x81) {
                            OsmoCommands.APP_DEVICE_INFO
                        } else {
                            msg.payload
                        }
                    gatt?.writeCommand(DjiMessage(newReceiver, msg.id, respType, respPayload).encode())
                    // The camera's 7/0x46 request means pairing is approved.
                    if (msg.cmdSet == 0x07 && msg.cmdId == 0x46) {
                        listener.onLog("RTMP: pairing approved")
                        pairApproved = true
                        synchronized(lock) { lock.notifyAll() }
                    }
                }
                msg.cmdSet == 0x0D && msg.cmdId == 0x02 -> {
                    // Status push 13/2: battery percent at payload byte 20 (byte 12 on shorter payloads).
                    val bytes = msg.payload
                    val battery =
                        when {
                            // A 25-byte payload uses byte 20, a 15-byte payload uses byte 12, and
                            // shorter ones give -1, which is ignored.
                            bytes.size >= 21 -> bytes[20].toInt() and 0xFF

                            bytes.size >= 13 -> bytes[12].toInt() and 0xFF

                            else -> -1
                        }
                    val now = System.currentTimeMillis()
                    if (battery in 0..100) listener.onBattery(battery) // UI updates every push
                    // Logs only when the value changes or when 30 s have passed since the last
                    // log.
                    if (battery in 0..100 && (battery != lastBattery || now - lastBatteryLogMs > BATTERY_LOG_MS)) {
                        lastBattery = battery
                        lastBatteryLogMs = now
                        listener.onLog("RTMP: camera battery $battery%")
                    }
                }
                else -> {
                    // Every other message, including unsolicited pushes, goes to the slot;
                    // awaitReply skips any that don't match.
                    synchronized(lock) {
                        reply = msg
                        lock.notifyAll()
                    }
                }
            }
        }
    }

    override fun onDisconnected() {
        // Captured before clearing so the message can tell a dropped stream apart from a plain
        // disconnect.
        val wasStreaming = isStreaming
        isStreaming = false
        main.removeCallbacks(keepalive)
        main.removeCallbacks(readyGuard)
        synchronized(lock) {
            // Wakes a waiting worker first, then returns without onDone if stop or fail already
            // reported.
            lock.notifyAll()
            if (closed) return
            closed = true
        }
        listener.onDone(if (wasStreaming) "Stream ended — the BLE link dropped" else "Disconnected")
    }

    /**
     * Timing values in milliseconds.
     */
    private companion object {
        const val BATTERY_LOG_MS = 30_000L
        const val KEEPALIVE_MS = 1_000L
        const val STEP_TIMEOUT_MS = 8_000L
        const val PAIR_TIMEOUT_MS = 60_000L
        const val READY_TIMEOUT_MS = 15_000L
    }
}
