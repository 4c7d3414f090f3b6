package se.fennotra.app

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlin.jvm.internal.Ref

// Hands every URL the catcher window navigates to over to the activity;
// overridden loads are never carried out by the catcher itself.
class CatchWindowClient(
    private val caught: Ref.BooleanRef,
    private val catcher: WebView,
    private val activity: MainActivity,
    private val opener: MainActivity.Surface,
) : WebViewClient() {

  /**
   * Returning true stops the catcher from loading the URL; the activity takes it.
   */
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    MainActivity.takeCaughtWindow(caught, catcher, activity, opener, request.url.toString())
    return true
  }

  /**
   * Page starts are handed over too, and the url here may be null.
   */
  override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
    MainActivity.takeCaughtWindow(caught, catcher, activity, opener, url)
  }
}
