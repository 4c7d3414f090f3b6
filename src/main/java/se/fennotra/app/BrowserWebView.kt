package se.fennotra.app

import android.content.Context
import android.webkit.WebView

/** The browser's WebView: while its page plays media, a change to a non-visible window is
 *  withheld from the WebView, so playback is not throttled; otherwise it is forwarded. */
class BrowserWebView(context: Context) : WebView(context) {

    /**
     * Only the latest withheld visibility is kept; null means none is pending.
     */
    private var withheld: Int? = null

    override fun onWindowVisibilityChanged(visibility: Int) {
        if (visibility != VISIBLE && MediaControls.isPlaying(this)) {
            withheld = visibility
        } else {
            withheld = null
            super.onWindowVisibilityChanged(visibility)
        }
    }

    /** Delivers the withheld visibility change, if there is one. */
    fun catchUp() {
        val pending = withheld ?: return
        // Cleared before delivery, so a repeated catchUp does nothing.
        withheld = null
        super.onWindowVisibilityChanged(pending)
    }
}
