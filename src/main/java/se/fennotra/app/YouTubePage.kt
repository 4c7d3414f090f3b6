/*
 * A JavaScript string is put into YouTube pages in a WebView, either at document start for the
 * listed origins through install or into an already loaded page through apply. A window flag makes
 * any later run of it do nothing. The script pauses media that plays before the first pointer or
 * key press, except on watch, shorts or live paths, and pauses playing media inside preview
 * elements. It also adds one style element, and barsScript sets or clears the attribute that
 * slides the bottom bar away and sets --llr-page-bar to 0px.
 */
package se.fennotra.app

import android.util.Log
import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * A script for YouTube's pages: it stops video previews that start before
 * the user has touched the page, lets the app hide the bottom bar, and hides
 * the links that would open another app.
 */
object YouTubePage {
    /** YouTube places with their menu label and address. */
    enum class Place(val label: Int, val url: String) {
        /**
         * Labels are string resource ids, and every address is on m.youtube.com, which is one of
         * ORIGINS, so these pages get the document-start script.
         */
        SHORTS(R.string.youtube_shorts, "https://m.youtube.com/shorts"),
        SUBSCRIPTIONS(R.string.youtube_subscriptions, "https://m.youtube.com/feed/subscriptions"),
        YOU(R.string.youtube_you, "https://m.youtube.com/feed/library"),
    }

    /**
     * These are plain scheme-and-host origins with no wildcards, so only these three hosts over
     * https receive the document-start script.
     */
    val ORIGINS = setOf(
        "https://m.youtube.com",
        "https://www.youtube.com",
        "https://youtube.com",
    )

    /**
     * The window flag lets install and apply both run on one page without adding listeners twice,
     * and the style id keeps a single copy. The touch listeners capture and fire once, so the
     * first press anywhere turns off the pause before touching.
     */
    private val STYLE = """
        (() => {
          if (window.__fennotraYouTube) return;
          window.__fennotraYouTube = true;
          let touched = false;
          const touch = () => { touched = true; };
          addEventListener('pointerdown', touch, { capture: true, once: true });
          addEventListener('keydown', touch, { capture: true, once: true });
          addEventListener('yt-load-video-preview', (e) => e.stopImmediatePropagation(), true);
          document.addEventListener('play', (e) => {
            if (touched || /^\/(watch|shorts|live)\b/.test(location.pathname)) return;
            if (e.target instanceof HTMLMediaElement) e.target.pause();
          }, true);
          // A preview starts in the page's own player, which is moved into the
          // card just after, so it is caught as it plays, not as it starts.
          for (const type of ['play', 'timeupdate']) {
            document.addEventListener(type, (e) => {
              const media = e.target;
              if (media instanceof HTMLMediaElement && !media.paused &&
                  media.closest('ytm-video-preview-portal, ytm-video-preview')) media.pause();
            }, true);
          }
          const css = `
            ytm-pivot-bar-renderer { transition: transform 180ms ease !important; }
            html[data-fennotra-bars-hidden] ytm-pivot-bar-renderer { transform: translateY(100%) !important; }
            html:has(ytm-pivot-bar-renderer) { --llr-page-bar: 56px; }
            html[data-fennotra-bars-hidden] { --llr-page-bar: 0px; }
            ytm-mobile-topbar-renderer a[href^="intent:"] { display: none !important; }
          `;
          const put = () => {
            const root = document.documentElement;
            if (!root) return false;
            if (!document.getElementById('fennotra-youtube')) {
              const style = document.createElement('style');
              style.id = 'fennotra-youtube';
              style.textContent = css;
              root.appendChild(style);
            }
            return true;
          };
          // At document start there may be no <html> yet to put it in.
          if (!put()) new MutationObserver((_, seen) => { if (put()) seen.disconnect(); })
            .observe(document, { childList: true });
        })();
    """.trimIndent()

    /** Adds the script at document start for YouTube's origins, where the WebView supports it. */
    fun install(web: WebView): Boolean {
        // False tells the caller the script was not added, while apply can still run it on a
        // loaded page.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false
        try {
            WebViewCompat.addDocumentStartJavaScript(web, STYLE, ORIGINS)
            return true
        } catch (error: Throwable) {
            Log.e("", "YouTube style refused", error)
            return false
        }
    }

    /** Runs the script on the page already loaded. */
    fun apply(web: WebView) {
        // The result is ignored, and the window flag makes this run do nothing where the start
        // script already ran.
        web.evaluateJavascript(STYLE, null)
    }

    /** A script that hides or shows YouTube's bottom bar. */
    fun barsScript(hidden: Boolean): String =
        "document.documentElement && document.documentElement.toggleAttribute('data-fennotra-bars-hidden', $hidden)"
}
