/*
 * Wraps MainActivity.wordBarUsed as a function object that takes a WebView.
 */
package se.fennotra.app

import android.webkit.WebView

class PadWordBarUsed(private val receiver: MainActivity) : (WebView) -> Unit {
  override fun invoke(tab: WebView) { receiver.wordBarUsed(tab) }
}
