/*
 * Wraps MainActivity.showLanguagePicker as a no-argument function object.
 */
package se.fennotra.app

class ShowLanguagePicker(private val receiver: MainActivity) : () -> Unit {
  override fun invoke() { receiver.showLanguagePicker() }
}
