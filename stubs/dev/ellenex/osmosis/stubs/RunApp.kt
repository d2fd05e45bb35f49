/*
 * Plays the user of MainActivity under Robolectric against ShadowCamera.camera, and supplies the
 * helpers the tests use. start launches with a fixed ANDROID_ID, lays the given values over
 * working defaults in the form, and taps Start. settle then waits until the status has held 2 s of
 * looper time and is not the idle text, sleeping between steps so RtmpStreamer's worker can run.
 * swipe and tap dispatch MotionEvents straight to a view, with tap going through the status row.
 */
package dev.ellenex.osmosis.stubs

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import dev.ellenex.osmosis.MainActivity
import dev.ellenex.osmosis.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * RUNNER: plays the phone's user against the camera stand-in ([ShadowCamera]): `mvn -q test -Dtest=RunApp -D…`.
 * It types the -D properties into MainActivity's form, taps Start, prints what the screen shows, swipes the status
 * row open and taps Stop when streaming, and last prints what the camera got.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val cam = ShadowCamera.camera
        cam.address = System.getProperty("cameraAddress") ?: cam.address
        cam.ssid = System.getProperty("cameraSsid") ?: cam.ssid
        cam.psk = System.getProperty("cameraPsk") ?: cam.psk
        val activity = start((FIELDS.keys + "action5Pro").mapNotNull { k -> System.getProperty(k)?.let { k to it } }.toMap())
        val status = activity.findViewById<TextView>(R.id.status)
        println("Status: ${status.text}")
        println(activity.findViewById<TextView>(R.id.battery).text)
        println("Log:\n" + activity.findViewById<TextView>(R.id.log).text)
        if (status.text == "Streaming") {
            val row = activity.findViewById<View>(R.id.row)
            swipe(row, row.width - 10f, row.width * 0.3f, 300)
            tap(activity.findViewById(R.id.stop))
            settle(status)
            println("After Stop: ${status.text}")
        }
        println("The camera got: $cam")
    }

    companion object {
        private val FIELDS =
            mapOf(
                "address" to R.id.address,
                "ssid" to R.id.ssid,
                "psk" to R.id.psk,
                "url" to R.id.url,
                "pin" to R.id.pin,
                "resolution" to R.id.resolution,
                "bitrate" to R.id.bitrate,
                "fps" to R.id.fps,
                "stabilization" to R.id.eis,
            )

        /** Starts MainActivity on a phone whose ANDROID_ID is set, as every real phone's is. */
        fun launch(): MainActivity {
            val resolver = RuntimeEnvironment.getApplication().contentResolver
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /** Launches the app, fills the form ([values] over working defaults for the camera), taps Start, settles. */
        fun start(values: Map<String, String> = emptyMap()): MainActivity {
            val cam = ShadowCamera.camera
            val activity = launch()
            val defaults =
                mapOf(
                    "address" to cam.address,
                    "ssid" to cam.ssid,
                    "psk" to cam.psk,
                    "url" to "rtmp://localhost/live/osmo",
                    "pin" to "1234",
                    "resolution" to "10",
                    "bitrate" to "6000",
                    "fps" to "3",
                )
            (defaults + values - "action5Pro").forEach { (k, v) -> activity.findViewById<EditText>(FIELDS.getValue(k)).setText(v) }
            activity.findViewById<CheckBox>(R.id.action5Pro).isChecked = values["action5Pro"].toBoolean()
            activity.findViewById<Button>(R.id.start).performClick()
            settle(activity.findViewById(R.id.status))
            return activity
        }

        /** Runs the looper, 100 ms of its time a step, until the status has held for 2 s (at most 20 s). */
        fun settle(status: TextView) {
            var last = ""
            var held = 0
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                val now = status.text.toString()
                held = if (now == last) held + 1 else 0
                last = now
                if (held >= 20 && now != status.context.getString(R.string.idle)) return
                Thread.sleep(50) // real time for RtmpStreamer's worker thread
            }
        }

        /** A drag across [v] from [fromX] to [toX] (and down [dy]) in [ms] of event time; once released, the looper runs 1 s. */
        fun swipe(
            v: View,
            fromX: Float,
            toX: Float,
            ms: Long,
            dy: Float = 0f,
            release: Boolean = true,
        ) {
            val t = SystemClock.uptimeMillis()
            val y = v.height / 2f
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
            for (i in 1..10) {
                val x = fromX + (toX - fromX) * i / 10
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0))
            }
            if (!release) return
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, toX, y + dy, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }

        /** A finger tap at the middle of [v], sent through the row it sits in. */
        fun tap(v: View) {
            val row = v.rootView.findViewById<View>(R.id.row)
            val at = IntArray(2).also { v.getLocationInWindow(it) }
            val rowAt = IntArray(2).also { row.getLocationInWindow(it) }
            val x = at[0] - rowAt[0] + v.width / 2f
            val y = at[1] - rowAt[1] + v.height / 2f
            val t = SystemClock.uptimeMillis()
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }
}
