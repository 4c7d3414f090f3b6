package se.fennotra.app

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import androidx.webkit.ServiceWorkerClientCompat

// Serves service worker requests through proxyDocument, with the user agent
// chosen per request.
class ServiceWorkerClient(
    private val agentFor: (WebResourceRequest) -> String,
) : ServiceWorkerClientCompat() {

  /**
   * The user agent is worked out afresh for every service worker request.
   */
  override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? =
      proxyDocument(request, agentFor(request), true)
}
