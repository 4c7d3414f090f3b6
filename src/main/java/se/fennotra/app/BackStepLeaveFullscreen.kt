/*
 * Wraps MainActivity.leaveFullscreen as a no-argument function object.
 */
package se.fennotra.app

class BackStepLeaveFullscreen(private val receiver: MainActivity) : () -> Unit {
  override fun invoke() { receiver.leaveFullscreen() }
}
