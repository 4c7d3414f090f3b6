/*
 * Wraps a PopupMenu's dismiss call as a no-argument function object.
 */
package se.fennotra.app

import androidx.appcompat.widget.PopupMenu

class KeepOverlayDismissPopupMenu(private val receiver: PopupMenu) : () -> Unit {
  override fun invoke() { receiver.dismiss() }
}
