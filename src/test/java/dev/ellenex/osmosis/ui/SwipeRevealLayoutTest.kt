/*
 * Checks the status row's gestures in a launched MainActivity. It covers where slow drags and
 * flicks settle, the overdrag limit, vertical moves being left alone, taps on the card and on
 * Stop, and an open row shutting when swiping is turned off. The fields are read once per test
 * from the laid-out activity; reveal, the Stop button's width, is how far the card moves when
 * open. Listener calls are recorded in events, so each test can check the exact order of
 * onSwipeStart and onOpenChanged.
 */
package dev.ellenex.osmosis.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dev.ellenex.osmosis.R
import dev.ellenex.osmosis.stubs.RunApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's status row, driven with MotionEvents through its own dispatchTouchEvent. */
@RunWith(RobolectricTestRunner::class)
class SwipeRevealLayoutTest {
    private val activity = RunApp.launch()
    private val row = activity.findViewById<SwipeRevealLayout>(R.id.row)
    private val card = activity.findViewById<View>(R.id.status)
    private val tray = row.getChildAt(0) as ViewGroup
    private val stop = activity.findViewById<View>(R.id.stop)
    private val reveal = stop.width.toFloat()
    /**
     * Ten pixels in from the right edge, so drags start inside the row.
     */
    private val right = row.width - 10f
    private val events = mutableListOf<String>()

    init {
        row.swipeEnabled = true // as while streaming
        row.listener =
            object : SwipeRevealLayout.Listener {
                override fun onSwipeStart() {
                    events += "start"
                }

                override fun onOpenChanged(open: Boolean) {
                    events += "open=$open"
                }
            }
    }

    /**
     * Shut means the card is back at 0 and the tray hidden, not only isOpen false.
     */
    private fun assertShut() {
        assertFalse(row.isOpen)
        assertEquals(0f, card.translationX)
        assertEquals(View.INVISIBLE, tray.visibility)
    }

    private fun assertOpen() {
        assertTrue(row.isOpen)
        assertEquals(-reveal, card.translationX)
        assertEquals(View.VISIBLE, tray.visibility)
    }

    @Test
    fun aSlowDragSettlesByHowFarItWent() {
        // Over a full second, 30% of reveal leaves the row shut and 90% opens it. Every claimed
        // drag reports a start, but only the one that opens reports open=true.
        RunApp.swipe(row, right, right - reveal * 0.3f, 1000)
        assertShut()
        assertEquals(listOf("start"), events)
        RunApp.swipe(row, right, right - reveal * 0.9f, 1000) // the card follows from where the drag is claimed
        assertOpen()
        assertEquals(listOf("start", "start", "open=true"), events)
    }

    @Test
    fun aFlickOpensAndShuts() {
        // 30 px in 30 ms is fast enough to open despite the short distance; the same flick back
        // from the open position shuts it.
        RunApp.swipe(row, right, right - 30, 30)
        assertOpen()
        RunApp.swipe(row, right - reveal - 40, right - reveal - 10, 30)
        assertShut()
        assertEquals(listOf("start", "open=true", "start", "open=false"), events)
    }

    @Test
    fun aDragPastTheStopIsHeldBackAndSettlesThere() {
        // With release false the finger stays down, so the clamped position can be read before the
        // UP event.
        RunApp.swipe(row, right, right - reveal - 200, 2000, release = false)
        assertEquals(-reveal - 24f, card.translationX) // 24 dp of overdrag at most
        val t = SystemClock.uptimeMillis()
        // The UP is sent by hand, at the end of the 2000 ms that the moves took.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, right - reveal - 200, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertOpen()
    }

    @Test
    fun aMostlyVerticalMoveIsNotClaimed() {
        // 100 px down against 30 px across, so the row never claims the move and reports nothing.
        RunApp.swipe(row, right, right - 30, 300, dy = 100f)
        assertShut()
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun tapsCloseTheCardOrReachStop() {
        row.snap(true)
        // A tap on the open card shuts it instead of reaching anything under it.
        RunApp.tap(card)
        assertShut()
        row.snap(true)
        RunApp.tap(stop) // Stop: dismiss { streamer.stop(); snap(false) }
        assertEquals("Stream stopped", activity.findViewById<TextView>(R.id.status).text.toString())
        assertShut()
        // The tray ends fully opaque after the dismiss, so a later open shows it.
        assertEquals(1f, tray.alpha)
    }

    @Test
    fun disablingSwipeWhileOpenSlidesItShut() {
        row.snap(true)
        assertOpen()
        row.swipeEnabled = false
        // The shutting slide runs on the looper, hence the idle before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertShut()
    }
}
