/*
 * Wraps MainActivity.showMore as a no-argument function object.
 */
package se.fennotra.app

class ShowMore(private val receiver: MainActivity) : () -> Unit {
  override fun invoke() { receiver.showMore() }
}
