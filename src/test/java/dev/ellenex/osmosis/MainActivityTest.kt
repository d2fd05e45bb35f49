/*
 * Runs MainActivity under Robolectric against the camera in ShadowCamera.camera, filling the form
 * through RunApp.start. The tests check the status, battery and log text, and what the camera
 * recorded. JUnit builds a new instance of the class for each test, and the field initializer
 * installs a fresh Camera, so no state carries over between tests. The tests cover a full stream
 * ended with Stop, the pairing shortcut for a known identifier, each failure message, form input
 * that never reaches the camera, and the optional stabilization field.
 */
package dev.ellenex.osmosis

import android.os.Looper
import android.view.View
import android.widget.TextView
import dev.ellenex.osmosis.stubs.RunApp
import dev.ellenex.osmosis.stubs.ShadowCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val cam = ShadowCamera.Camera().also { ShadowCamera.camera = it }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.batteryLines() = text(R.id.log).lines().count { it.startsWith("RTMP: camera battery") }

    @Test
    fun streamsShowsTheBatteryAndStops() {
        cam.battery = 42
        val a = RunApp.start(mapOf("url" to "rtmps://live.example/app/key", "resolution" to "4", "bitrate" to "8000", "fps" to "2"))
        assertEquals("Streaming", a.text(R.id.status))
        // The camera recorded the default SSID and the typed URL and numbers, showing that the
        // form's values reach configureStream unchanged.
        assertEquals(listOf("CameraNet", "rtmps://live.example/app/key", 4, 8000, 2), listOf(cam.joined, cam.url, cam.resolution, cam.bitrateKbps, cam.fps))
        assertEquals(listOf(0x8100, 0x4607), cam.answers.map { it.type shr 8 }) // it asked for the app's info, then approval
        assertEquals(setOf("0123456789abcdef"), cam.trusted)
        assertEquals("Camera battery: 42%", a.text(R.id.battery))
        assertEquals(1, a.batteryLines()) // each keepalive brings a push; the log says it once

        cam.battery = 41
        // A second of looper time lets the next keepalive bring the lowered battery; the changed
        // value adds a second log line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Camera battery: 41%", a.text(R.id.battery))
        assertEquals(2, a.batteryLines())

        val row = a.findViewById<View>(R.id.row)
        // Opens the row the way a user would before tapping Stop.
        RunApp.swipe(row, row.width - 10f, row.width * 0.3f, 300)
        RunApp.tap(a.findViewById(R.id.stop))
        assertEquals("Stream stopped", a.text(R.id.status))
        assertFalse(cam.streaming)
    }

    @Test
    fun aTrustedPhoneSkipsTheApproval() {
        // Matches the ANDROID_ID that RunApp.launch sets, so the camera replies 1 at once and
        // never sends its 7/0x46 request.
        cam.trusted += "0123456789abcdef"
        val a = RunApp.start()
        assertEquals("Streaming", a.text(R.id.status))
        assertEquals(listOf(0x8100), cam.answers.map { it.type shr 8 })
        assert("RTMP: already paired" in a.text(R.id.log))
    }

    @Test
    fun failuresReachTheScreen() {
        assertEquals("Camera could not join CameraNet", RunApp.start(mapOf("psk" to "wrong")).text(R.id.status))
        assertEquals("Camera rejected the stream configuration", RunApp.start(mapOf("url" to "http://x/y")).text(R.id.status))
        // No camera answers at this address, so the connection never comes up.
        assertEquals("Couldn't reach the camera", RunApp.start(mapOf("address" to "00:00:5E:00:53:99")).text(R.id.status))
        val a = RunApp.start()
        cam.dropLink()
        // dropLink reports a disconnection, and idling the looper runs the UI update that the
        // listener posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Stream ended — the BLE link dropped", a.text(R.id.status))
    }

    @Test
    fun aFieldThatCannotBeReadStartsNothing() {
        val a = RunApp.start(mapOf("address" to "camera"))
        assert("Not a Bluetooth address: CAMERA" in a.text(R.id.log))
        // An empty fps fails toInt, unlike an empty stabilization field.
        val b = RunApp.start(mapOf("fps" to ""))
        assert("Not a number" in b.text(R.id.log))
        assertEquals(listOf("Not streaming", "Not streaming"), listOf(a.text(R.id.status), b.text(R.id.status)))
        // Neither start reached the camera's Wi-Fi step.
        assertNull(cam.joined)
    }

    @Test
    fun stabilizationIsSentOnlyWhenFilled() {
        RunApp.start()
        assertNull(cam.stabilization)
        RunApp.start(mapOf("stabilization" to "2"))
        assertEquals(2, cam.stabilization)
    }
}
