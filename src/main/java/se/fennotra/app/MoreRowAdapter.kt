/*
 * Turns a fixed list of MoreRow values into list views, giving each of the five row kinds its own
 * view type index. Item rows carry a stored enabled flag, while a Toggle's checked state and a
 * Choice's enabled state and value are functions called each time the row is bound. Only the
 * Toggle branch reuses convertView, and every other kind builds a new view on each call. Sizes go
 * through activity.dp, and the ink and muted colors come from the caller.
 */
package se.fennotra.app

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.google.android.material.materialswitch.MaterialSwitch

import se.fennotra.app.MainActivity.MoreRow

// Builds the views of the More list by hand, one view type per kind of row.
internal class MoreRowAdapter(
    private val rows: List<MoreRow>,
    private val activity: MainActivity,
    private val ink: Int,
    private val muted: Int,
) : BaseAdapter() {

  override fun getCount(): Int = rows.size

  override fun getItem(position: Int): MoreRow = rows[position]

  /**
   * The row's position doubles as its id.
   */
  override fun getItemId(position: Int): Long = position.toLong()

  /**
   * Has to stay in step with getItemViewType, which returns 0 to 4.
   */
  override fun getViewTypeCount(): Int = 5

  /**
   * The list only hands back a recycled view of the same type, so the Toggle branch's convertView
   * comes from an earlier Toggle row.
   */
  override fun getItemViewType(position: Int): Int =
      when (rows[position]) {
        is MoreRow.Item -> 0
        is MoreRow.Heading -> 1
        MoreRow.Divider -> 2
        is MoreRow.Toggle -> 3
        is MoreRow.Choice -> 4
      }

  // Headings and dividers are never clickable.
  override fun isEnabled(position: Int): Boolean =
      when (val row = rows[position]) {
        is MoreRow.Item -> row.enabled
        is MoreRow.Toggle -> true
        is MoreRow.Choice -> row.enabled()
        else -> false
      }

  /**
   * False makes the list ask isEnabled for each row.
   */
  override fun areAllItemsEnabled(): Boolean = false

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    return when (val row = rows[position]) {
      is MoreRow.Item -> TextView(activity).apply {
        text = row.text
        textSize = 16f
        setTextColor(ink)
        // Disabled rows are dimmed.
        alpha = if (row.enabled) 1f else 0.38f
        gravity = Gravity.CENTER_VERTICAL
        minHeight = activity.dp(48)
        setPaddingRelative(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8))
      }
      is MoreRow.Heading -> TextView(activity).apply {
        text = row.text
        textSize = 13f
        setTextColor(muted)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setPaddingRelative(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(4))
        ViewCompat.setAccessibilityHeading(this, true)
      }
      // A thin line inset vertically, hidden from accessibility services.
      MoreRow.Divider -> View(activity).apply {
        // A height of 17dp minus 8dp of inset at top and bottom leaves a 1dp line.
        layoutParams = AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, activity.dp(17))
        background = InsetDrawable(
            ColorDrawable(activity.getColor(R.color.line)), 0, activity.dp(8), 0, activity.dp(8))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      }
      // Reuses a recycled switch when there is one.
      is MoreRow.Toggle -> (convertView as? MaterialSwitch ?: activity.menuSwitch()).apply {
        text = row.text
        // checked() is read on every bind, so the switch shows the state at the time the row was
        // last drawn.
        isChecked = row.checked()
      }
      // Label above its current value.
      is MoreRow.Choice -> LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = activity.dp(56)
        setPaddingRelative(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8))
        // Same 0.38 dimming as Item rows, but enabled() is called again on every bind.
        alpha = if (row.enabled()) 1f else 0.38f
        addView(TextView(activity).apply {
          text = row.text
          textSize = 16f
          setTextColor(ink)
        })
        addView(TextView(activity).apply {
          text = row.value()
          textSize = 14f
          setTextColor(muted)
        })
      }
    }
  }
}
