/*
 * Wraps MainActivity.closeWebPage as a no-argument function object.
 */
package se.fennotra.app

class BackStepCloseWebPage(private val receiver: MainActivity) : () -> Unit {
  override fun invoke() { receiver.closeWebPage() }
}
