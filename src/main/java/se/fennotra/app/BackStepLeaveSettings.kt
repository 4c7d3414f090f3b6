/*
 * Wraps MainActivity.leaveSettings as a no-argument function object.
 */
package se.fennotra.app

class BackStepLeaveSettings(private val receiver: MainActivity) : () -> Unit {
  override fun invoke() { receiver.leaveSettings() }
}
