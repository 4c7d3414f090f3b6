/*
 * Wraps MainActivity.showBookmarks as a no-argument function object.
 */
package se.fennotra.app

class ShowBookmarks(private val receiver: MainActivity) : () -> Unit {
  override fun invoke() { receiver.showBookmarks() }
}
