@file:JvmName("MainActivityKt")

package se.fennotra.app

private const val TAG = "fennotra"

// Read, write, persistable and prefix URI permission flags.
const val URI_GRANTS = 195

// Content scripts and the origins they are used on.
internal val SITE_TAPS = mapOf(
    "web/content/nf-main.js" to setOf("https://www.netflix.com"),
    "web/content/cr-main.js" to setOf("https://www.crunchyroll.com", "https://crunchyroll.com"),
    "web/content/dp-main.js" to setOf("https://www.disneyplus.com", "https://disneyplus.com")
)

private const val YOUTUBE_TAP = "web/content/yt-main.js"

/**
 * 30_000 ms is 30 seconds.
 */
private const val REVIVE_GAP_MS = 30_000L

private const val DASHBOARD_PATH = "/web/dashboard/dashboard.html"
/**
 * Built from DASHBOARD_PATH, so the two always agree.
 */
private const val DASHBOARD = "$ORIGIN$DASHBOARD_PATH"
private const val BOOKS_PATH = "/web/books/books.html"
/**
 * Repeats BOOKS_PATH as a literal; change both together.
 */
private const val BOOKS = "$ORIGIN/web/books/books.html"
/**
 * Repeats VIDEOS_PATH as a literal; change both together.
 */
private const val VIDEOS = "$ORIGIN/web/videos/videos.html"
private const val VIDEOS_PATH = "/web/videos/videos.html"
/**
 * A bit flag: 1 shl 0 is 1, the lowest bit.
 */
private const val PAGES = 1 shl 0

// Closes the sentence layer if it is open, otherwise the book; returns which one.
private const val BOOK_BACK = "(()=>{const s=document.getElementById('sentences');if(s&&s.getAttribute('aria-pressed')==='true'){s.click();return 'sentences'}document.getElementById('back')?.click();return 'book'})()"
// Hands a back request to the reader view; returns what it reports as done, or 'reader'.
private const val READER_BACK = "(()=>{const d={back:true};window.dispatchEvent(new CustomEvent('fennotra-reader-view',{detail:d}));return d.done||'reader'})()"
// Pauses all video and audio, including inside accessible iframes.
private const val PAUSE_MEDIA = "(()=>{const stop=d=>{try{d.querySelectorAll('video,audio').forEach(m=>m.pause());d.querySelectorAll('iframe').forEach(f=>{try{if(f.contentDocument)stop(f.contentDocument)}catch(e){}})}catch(e){}};stop(document)})()"
// Clicks the back button of a visible player; returns whether it did.
private const val VIDEO_BACK = "(()=>{const p=document.getElementById('player');if(!p||p.hidden)return false;const b=document.getElementById('back');if(!b)return false;b.click();return true})()"
internal val PAGE_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript", "file", "content")

private const val ADD_LANGUAGE_ROUTE = "settings/languages/learningCard"
private const val READINGS_ROUTE = "settings/languages/ruby.on"

/**
 * Scripts, objects, frames and base URLs are limited to this origin; only WebAssembly compilation
 * is allowed beyond that.
 */
private const val APP_PAGE_POLICY =
    "script-src 'self' 'wasm-unsafe-eval'; object-src 'self'; frame-src 'self'; base-uri 'self'"

/**
 * The same as APP_PAGE_POLICY plus one framed news page; keep the two in step.
 */
private const val DASHBOARD_PAGE_POLICY =
    "script-src 'self' 'wasm-unsafe-eval'; object-src 'self'; frame-src 'self' https://news.example/whats-new; base-uri 'self'"

private const val ORIGIN = "https://appassets.androidplatform.net"

// Globals left by frameworks whose pages still hydrate.
private const val HYDRATING_GLOBALS = "__next_f __NUXT__ __remixContext"

// Selectors of markup that frameworks hydrate.
private const val HYDRATING_PAGE = "#__next, #___gatsby, #__nuxt, astro-island, [data-reactroot], [data-server-rendered], [data-svelte-h], [data-sveltekit-hydrate]"

/**
 * Redirects are followed for at most 20 hops.
 */
private const val MAX_REDIRECTS = 20

private const val IPHONE_SAFARI = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"
