/*
 * Wraps a ListPopupWindow's dismiss call as a no-argument function object.
 */
package se.fennotra.app

import androidx.appcompat.widget.ListPopupWindow

class KeepOverlayDismissListPopupWindow(private val receiver: ListPopupWindow) : () -> Unit {
  override fun invoke() { receiver.dismiss() }
}
