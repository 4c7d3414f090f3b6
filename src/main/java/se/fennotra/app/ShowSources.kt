/*
 * Wraps MainActivity.showSources as a no-argument function object.
 */
package se.fennotra.app

class ShowSources(private val receiver: MainActivity) : () -> Unit {
  override fun invoke() { receiver.showSources() }
}
