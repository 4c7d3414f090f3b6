/*
 * Wraps MainActivity.padPage as a function object that returns a WebView.
 */
package se.fennotra.app

import android.webkit.WebView

class PadPage(private val receiver: MainActivity) : () -> WebView {
  override fun invoke(): WebView = receiver.padPage()
}
