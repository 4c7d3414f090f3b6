package se.fennotra.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A row of level keys that one finger slides across. The key under the finger is shown in a
 * bubble above it, and only the key under the finger when it lifts is clicked.
 */
class LevelStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val dp = resources.displayMetrics.density

    /** The pointer this strip follows, or INVALID_POINTER_ID. */
    private var finger = MotionEvent.INVALID_POINTER_ID

    /** What's under the finger. It is clicked only on lift, never while passing through. */
    private var aimed: View? = null

    /** The popup above the aimed key showing its text. */
    private var bubble: PopupWindow? = null

    // The strip takes every touch itself, so the children never see it.
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // On ACTION_DOWN the only pointer is at index 0.
                finger = event.getPointerId(0)
                aim(keyAt(event.x, event.y))
            }
            // A second finger lifting does nothing; only the followed one lets go.
            MotionEvent.ACTION_POINTER_UP -> if (event.getPointerId(event.actionIndex) == finger) letGo()
            MotionEvent.ACTION_UP -> if (event.getPointerId(event.actionIndex) == finger) letGo()
            // findPointerIndex gives -1 when the followed pointer is not in this event.
            MotionEvent.ACTION_MOVE -> event.findPointerIndex(finger).takeIf { it >= 0 }
                ?.let { aim(keyAt(event.getX(it), event.getY(it))) }
            // A cancel clears the aim without clicking.
            MotionEvent.ACTION_CANCEL -> {
                finger = MotionEvent.INVALID_POINTER_ID
                aim(null)
            }
        }
        return true
    }

    private fun letGo() {
        // Taken before aim(null) clears it. The enabled check is repeated because the key may have
        // been disabled while held.
        val grade = aimed?.takeIf { it.isEnabled }
        finger = MotionEvent.INVALID_POINTER_ID
        aim(null)
        grade?.performClick()
    }

    /**
     * The first visible key whose right edge lies past x, or the last one; null when y is far
     * outside the strip or that key is disabled.
     */
    private fun keyAt(x: Float, y: Float): View? {
        // A key stays aimed while the finger is up to one strip height above or below the strip.
        if (y < -height || y > 2f * height) return null
        val keys = (0 until childCount).map(::getChildAt).filter { it.visibility == VISIBLE }
        // Left of every key picks the first, right of every key the last.
        return (keys.firstOrNull { x < it.right } ?: keys.lastOrNull())?.takeIf { it.isEnabled }
    }

    private fun aim(key: View?) {
        // A haptic tick each time the finger enters a new key.
        if (key != null && key !== aimed) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        aimed = key
        (key as? TextView)?.let(::showBubble) ?: hideBubble()
    }

    private fun showBubble(key: TextView) {
        val size = (48 * dp).toInt()
        // The popup is built once, with the typeface of the first key shown, and reused after
        // that.
        val window = bubble ?: PopupWindow(
            TextView(context).apply {
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                typeface = key.typeface
            },
            size,
            size,
            false,
        ).also {
            // The bubble never takes touches.
            it.isTouchable = false
            // Without clipping the bubble may go past the screen edge over an edge key.
            it.isClippingEnabled = false
            it.elevation = 6 * dp
            bubble = it
        }
        val chip = window.contentView as TextView
        chip.text = key.text
        chip.setTextColor(chip.context.getColor(R.color.on_accent))
        chip.background = GradientDrawable().apply {
            cornerRadius = 14 * dp
            setColor(chip.context.getColor(R.color.accent))
        }

        val anchor = IntArray(2).also(::getLocationOnScreen)
        // This centres the bubble on the key. With key.left 100, width 80 and size 96 (dp 2), x is
        // anchor + 92.
        val x = anchor[0] + key.left + (key.width - size) / 2
        val y = anchor[1] - size - (8 * dp).toInt()
        // The -1 sizes keep the current width and height.
        if (window.isShowing) window.update(x, y, -1, -1) else window.showAtLocation(this, Gravity.NO_GRAVITY, x, y)
    }

    private fun hideBubble() {
        bubble?.dismiss()
    }

    override fun onDetachedFromWindow() {
        // The bubble must not outlive the strip.
        aim(null)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // Hides the bubble once the strip is no longer visible.
        if (!isVisible) aim(null)
    }
}
