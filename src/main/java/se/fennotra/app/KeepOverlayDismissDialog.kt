/*
 * Wraps a Dialog's dismiss call as a no-argument function object.
 */
package se.fennotra.app

import android.app.Dialog

class KeepOverlayDismissDialog(private val receiver: Dialog) : () -> Unit {
  override fun invoke() { receiver.dismiss() }
}
