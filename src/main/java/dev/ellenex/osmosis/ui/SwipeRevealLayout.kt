package dev.ellenex.osmosis.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Inline swipe-reveal action tray: it shows one row of actions sitting flush at the row's
 * trailing edge. Drag the row left with a finger and the actions follow it in; a fast flick (or
 * pulling past halfway when released) settles the tray open, otherwise it snaps shut. The main
 * card rides above the tray with a small lift.
 *
 * Child 0 is the tray (button row), child 1 is the card. The tray becomes visible once the
 * revealed strip is more than half a pixel wide, and each button scales up and fades in as the
 * strip reaches it. The gesture is claimed only once movement is clearly sideways, so the
 * parent [androidx.recyclerview.widget.RecyclerView] keeps vertical scrolling.
 */
class SwipeRevealLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    interface Listener {
        /** The user just began dragging the row (before it settles). */
        fun onSwipeStart()
        /** The tray settled open or shut; true when opened. */
        fun onOpenChanged(open: Boolean)
    }

    var listener: Listener? = null

    /** Master switch. Turning it off while open slides the tray shut. */
    var swipeEnabled: Boolean = true
        set(value) {
            field = value
            if (!value && isOpen) close()
        }

    val isOpen: Boolean get() = isOpen_
    val isDragging: Boolean get() = dragging

    private lateinit var tray: ViewGroup
    private lateinit var card: View

    private var isOpen_ = false
    private var dragging = false
    private var animating = false
    private var dismissing = false

    private var downX = 0f
    private var downY = 0f
    private var dragStartX = 0f
    private var dragStartOffset = 0f
    private var tapToClose = false

    private val density = resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val flingVelocity = FLING_DP_PER_S * density
    private val overdrag = OVERDRAG_DP * density
    private val liftZ = LIFT_DP * density

    private var velocity: VelocityTracker? = null

    // Child 0 is the action tray, child 1 is the card.
    override fun onFinishInflate() {
        super.onFinishInflate()
        tray = getChildAt(0) as ViewGroup
        card = getChildAt(1)
    }

    // ---- Public control -----------------------------------------------------

    /** Animate the tray closed. */
    fun close() = slideTo(open = false)

    /**
     * Jump straight to open/shut without animating.
     */
    fun snap(open: Boolean) {
        stopAnimations()
        dragging = false
        dismissing = false
        isOpen_ = open
        // Dismiss fades the tray to 0, so it is restored here for a row that gets shown again.
        tray.alpha = 1f
        card.translationX = if (open) -revealWidth() else 0f
        card.translationZ = if (open) liftZ else 0f
        syncTray()
    }

    /**
     * Fling the whole row off the left edge, fading the tray out with it, then run [then].
     * Claims touches while it runs so the row can't be grabbed mid-dismiss.
     */
    fun dismiss(then: () -> Unit) {
        stopAnimations()
        isOpen_ = false
        // This stays true until snap clears it. Until then every touch on the row is swallowed.
        dismissing = true
        animating = true
        tray.animate().alpha(0f).setDuration(DISMISS_MS).start()
        card.animate()
            .translationX(-width * DISMISS_TRAVEL)
            .translationZ(0f)
            .setDuration(DISMISS_MS)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                animating = false
                then()
            }
            .start()
    }

    // ---- Touch --------------------------------------------------------------

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // A fresh tracker starts on each DOWN. Dispatch sees events before and after
            // interception, so the release velocity covers the whole gesture.
            velocity?.recycle()
            velocity = VelocityTracker.obtain()
        }
        velocity?.addMovement(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (dismissing) return true // silence the row until the fling lands
        // With no visible button there is nothing to reveal.
        if (!swipeEnabled || revealWidth() == 0f) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                val cardLeft = card.left + card.translationX
                // While the tray is open, a tap on the card closes it (via performClick)
                // instead of reaching the card.
                tapToClose = isOpen_ && ev.x >= cardLeft && ev.x <= cardLeft + card.width
                // A tap on an open card freezes any slide in progress before it is handled.
                if (tapToClose) stopAnimations()
                return tapToClose
            }
            MotionEvent.ACTION_MOVE -> {
                // Claim the stream only when it's clearly sideways; a vertical pan belongs to
                // the list, so bail and leave the row alone.
                if (isSideways(ev)) {
                    startDrag(ev)
                    return true
                }
            }
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (dismissing) return true
        when (ev.actionMasked) {
            // Keep the stream only for tap-to-close; otherwise the row declines the gesture.
            MotionEvent.ACTION_DOWN -> return tapToClose
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && isSideways(ev)) startDrag(ev)
                // The offset is measured from dragStartX, not downX, so the card doesn't leap by
                // the touch slop once the drag is claimed.
                if (dragging) setOffset(rubberBand(dragStartOffset + ev.x - dragStartX))
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) settle() else if (tapToClose) performClick()
                endGesture()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled tap re-animates to the current state, since the slide may have been
                // frozen midway.
                if (dragging) settle() else if (tapToClose) slideTo(isOpen_)
                endGesture()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        if (isOpen_) close()
        return true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Re-seat the card against the current tray width while nothing else is moving it.
        if (!dragging && !animating && !dismissing) {
            // Runs on every layout pass, so a change in tray width moves an open card to the new
            // stop.
            card.translationX = if (isOpen_) -revealWidth() else 0f
            syncTray()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The tracker is pooled, so it is returned when the view leaves the window.
        velocity?.recycle()
        velocity = null
    }

    // ---- Gesture ------------------------------------------------------------

    private fun isSideways(ev: MotionEvent): Boolean {
        val dx = abs(ev.x - downX)
        return dx > touchSlop && dx > abs(ev.y - downY)
    }

    private fun startDrag(ev: MotionEvent) {
        dragging = true
        stopAnimations()
        dragStartX = ev.x
        // Starting from the current translation lets a drag that begins on an open row continue
        // from −revealWidth without a jump.
        dragStartOffset = card.translationX
        // Once sideways, the drag is kept from the parent list so a later vertical drift can't
        // steal it.
        parent?.requestDisallowInterceptTouchEvent(true)
        listener?.onSwipeStart()
        card.animate().translationZ(liftZ).setDuration(LIFT_MS).setInterpolator(SETTLE).start()
    }

    /** Decide open/shut from the release velocity (a flick) or, failing that, the drag position. */
    private fun settle() {
        val vx = velocity?.let {
            // The units are pixels per second, to match flingVelocity (dp/s × density). A negative
            // value means a leftward flick.
            it.computeCurrentVelocity(1000)
            it.xVelocity
        } ?: 0f
        val open = when {
            vx <= -flingVelocity -> true  // flicked open
            // At density 2 the threshold is 700 px/s in either direction.
            vx >= flingVelocity -> false  // flicked shut
            else -> card.translationX < -revealWidth() / 2 // released past halfway
        }
        dragging = false
        slideTo(open)
    }

    private fun endGesture() {
        dragging = false
        tapToClose = false
        velocity?.recycle()
        velocity = null
    }

    // ---- Animation ----------------------------------------------------------

    private fun slideTo(open: Boolean) {
        val changed = open != isOpen_
        // The state flips when the slide starts, so onOpenChanged fires before the animation
        // lands.
        isOpen_ = open
        stopAnimations()
        animating = true
        card.animate()
            .translationX(if (open) -revealWidth() else 0f)
            .translationZ(if (open) liftZ else 0f)
            .setDuration(SETTLE_MS)
            .setInterpolator(SETTLE)
            .setUpdateListener { syncTray() }
            .withEndAction { animating = false; syncTray() }
            .start()
        if (changed) listener?.onOpenChanged(open)
    }

    private fun stopAnimations() {
        // A cancelled ViewPropertyAnimator skips its withEndAction, so animating is cleared here.
        // A cancelled dismiss never runs its callback.
        card.animate().cancel()
        tray.animate().cancel()
        animating = false
    }

    // ---- Offset + tray sync --------------------------------------------------

    private fun setOffset(o: Float) {
        card.translationX = o
        syncTray()
    }

    /** Elastic pull past the resting stops so the row never flies off the screen. */
    private fun rubberBand(x: Float): Float {
        val min = -revealWidth()
        return when {
            // Past either stop only 30% of the extra pull counts, capped at overdrag. With
            // revealWidth 120 and density 2 (overdrag 48 px), x = −170 gives −120 − 15 = −135, and
            // x = −300 gives −120 − 48 = −168.
            x < min -> min - minOf(overdrag, (min - x) * OVERDRAG_RESISTANCE)
            x > 0f -> minOf(overdrag, x * OVERDRAG_RESISTANCE)
            else -> x
        }
    }

    /**
     * The width the tray occupies once open: from the first visible button's left edge to the
     * tray's trailing edge, plus the tray's start padding.
     */
    private fun revealWidth(): Float {
        for (i in 0 until tray.childCount) {
            val child = tray.getChildAt(i)
            if (child.visibility == VISIBLE) {
                // The first visible child sets the width, so a tray 200 wide with that child at
                // left 80 and paddingStart 16 reveals 136. When no child is visible the result is
                // 0, and the row never intercepts.
                return (tray.width - child.left + tray.paddingStart).toFloat()
            }
        }
        return 0f
    }

    /**
     * Mirror the tray to the pulled-in strip as the card moves. Because the card's trailing edge
     * lands at `width + translationX`, the strip is `-translationX`. Each button is laid out
     * full-size but drawn scaled down, and as the strip extends over it the button scales
     * 0.55→1.0 and fades in.
     */
    private fun syncTray() {
        val strip = -card.translationX
        // Invisible until there's more than a hairline of strip, so nothing shows at rest.
        tray.visibility = if (strip > 0.5f) VISIBLE else INVISIBLE
        for (i in 0 until tray.childCount) {
            val b = tray.getChildAt(i)
            if (b.visibility != VISIBLE || b.width == 0) continue
            // How much of this button (measured from its right) lies inside the strip. It runs
            // 0→1 as the strip grows through [tray.width - b.right, tray.width - b.left], so a
            // button is invisible until the strip reaches its right edge, then grows leftward.
            val revealed = (strip - (tray.width - b.right)) / b.width
            val t = revealed.coerceIn(0f, 1f)
            // With a tray 200 px wide and a 60 px button whose right edge sits at 200, a 30 px
            // strip gives revealed 0.5, so the scale is 0.55 + 0.45 × 0.5 = 0.775 and the alpha is
            // 0.5.
            val scale = TILE_MIN_SCALE + (1f - TILE_MIN_SCALE) * t
            b.scaleX = scale
            b.scaleY = scale
            b.alpha = t
        }
    }

    private companion object {
        private const val TILE_MIN_SCALE = 0.55f
        private const val FLING_DP_PER_S = 350f
        private const val OVERDRAG_DP = 24f
        private const val OVERDRAG_RESISTANCE = 0.3f
        private const val LIFT_DP = 3f
        private const val LIFT_MS = 150L
        private const val SETTLE_MS = 300L
        private const val DISMISS_MS = 250L
        private const val DISMISS_TRAVEL = 1.25f
        /** Ease-out curve used for settling and lifting the card. */
        private val SETTLE = PathInterpolator(0.2f, 0.9f, 0.3f, 1f)
    }
}
