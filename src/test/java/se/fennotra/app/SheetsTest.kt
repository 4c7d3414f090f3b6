/*
 * Launches MainActivity from the launcher intent and plays user steps on the top bar's menus, the
 * bookmarks and language sheets, the word bar and the app bridge. Each case then checks what
 * reached the web views, the native store, Bookmarks or the night mode. The helpers open a page by
 * typing an address, find the list in the newest pop-up among the window manager's root views, and
 * tap a row by sending down and up events at its centre. After a tap the main looper runs on for a
 * second, so click handlers and posted work are done before views are read.
 */
package se.fennotra.app

import android.app.UiModeManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import se.fennotra.app.databinding.RowLanguageBinding

/** J4 to J9 from the launcher: the source switch, bookmarks, the language picker, More, the word bar, night mode. */
@RunWith(RobolectricTestRunner::class)
class SheetsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Types an address into the top bar, as a user opens a page. */
    private fun open(main: MainActivity, url: String): WebView {
        main.binding.address.setText(url)
        main.binding.address.onEditorAction(EditorInfo.IME_ACTION_GO)
        // A newly opened page's web view is added last to webHost, so the last child is the one
        // just opened.
        return main.binding.webHost.getChildAt(main.binding.webHost.childCount - 1) as WebView
    }

    /**
     * Searches depth first and returns the first view of the type, the root itself included, or
     * null when there is none.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    /** The list of the pop-up window opened last: a menu or the More list. */
    private fun popup(): ListView {
        idle()
        // Searched from the last root back; the first ListView found wins, and firstNotNullOf
        // throws if no window holds one.
        val windows = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map(g::getRootView) }
        return windows.reversed().firstNotNullOf { find(it, ListView::class.java) }
    }

    /** Taps the row that shows [text], with a finger, as the list sees it. */
    private fun tap(list: ListView, text: String) {
        // Rows match by the text of their first TextView, and a row without one compares as "".
        // first throws unless the row is among the list's laid-out children.
        val row = (0 until list.childCount).map(list::getChildAt).first { (find(it, TextView::class.java)?.text ?: "") == text }
        touch(list, row.left + row.width / 2f, row.top + row.height / 2f)
    }

    private fun touch(view: View, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Both events share one down time; the up comes 50 ms later at the same point, so the list
        // sees a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun sourceSwitchGoesToVideosThenAYouTubePlace() {
        val main = launch()
        main.binding.nav.selectedItemId = R.id.nav_read
        main.binding.sourceButton.performClick()
        tap(popup(), "Videos")
        // Videos loads into main.binding.web, while the YouTube place opens as a tab at child 0 of
        // webHost.
        assertEquals("https://appassets.androidplatform.net/web/videos/videos.html", shadowOf(main.binding.web).lastLoadedUrl)
        assertEquals("Videos", main.binding.sourceName.text)

        main.binding.sourceButton.performClick()
        tap(popup(), "Shorts")
        assertEquals("https://m.youtube.com/shorts", shadowOf(main.binding.webHost.getChildAt(0) as WebView).lastLoadedUrl)
        assertEquals("YouTube", main.binding.sourceName.text)
    }

    @Test
    fun bookmarkAddedThenRemovedAndUndone() {
        val main = launch()
        open(main, "https://example.com/a")
        val lang = Languages.active(main).id
        main.binding.moreButton.performClick()
        tap(popup(), "Add bookmark")
        assertTrue(Bookmarks.has(main, lang, "https://example.com/a"))

        main.binding.moreButton.performClick()
        tap(popup(), "Open bookmarks")
        val sheet = ShadowDialog.getLatestDialog()
        // The long press goes to the title's parent, the row itself.
        sheet.findViewById<View>(R.id.rowTitle).let { (it.parent as View).performLongClick() }
        assertFalse(Bookmarks.has(main, lang, "https://example.com/a"))
        assertNull(sheet.findViewById(R.id.rowTitle))
        // The undo bar waits its turn behind the "Bookmarked" one.
        (1..200).firstNotNullOf { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); sheet.findViewById<View?>(com.google.android.material.R.id.snackbar_action) }.performClick()
        assertTrue(Bookmarks.has(main, lang, "https://example.com/a"))
        assertEquals("https://example.com/a", sheet.findViewById<TextView>(R.id.rowTitle).text)
    }

    /** Drawn for real, so that a badge shows its language's letters. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun languageChosenReachesTheStoreAndTheBadge() {
        val main = launch()
        // Two active languages give two rows in this order, zh then ja, which the destructuring
        // below relies on.
        NativeStore.of(main).set(org.json.JSONObject("""{"settings":{"activeLanguages":["zh","ja"],"activeLang":"zh"}}"""))
        idle()
        main.binding.languageButton.performClick()
        val rows = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.languageRows)
        val (zh, ja) = (0 until rows.childCount).map { RowLanguageBinding.bind(rows.getChildAt(it)) }
        assertEquals(View.VISIBLE, zh.languageCheck.visibility)
        assertEquals(View.INVISIBLE, ja.languageCheck.visibility)
        // A lambda, so each call reads the button's drawable as it is at that moment; sameAs
        // compares pixels.
        val badge = { (main.binding.languageButton.drawable as BitmapDrawable).bitmap }
        val (zhBadge, jaBadge) = listOf(zh, ja).map { (it.languageBadge.drawable as BitmapDrawable).bitmap }
        assertTrue(badge().sameAs(zhBadge) && !badge().sameAs(jaBadge))
        ja.root.performClick()
        idle()
        assertEquals("ja", NativeStore.of(main).get(listOf("settings")).getJSONObject("settings").getString("activeLang"))
        assertTrue(badge().sameAs(jaBadge) && !badge().sameAs(zhBadge))
        main.binding.languageButton.performClick()
        val again = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.languageRows)
        // On reopening, the second row, ja, carries the check.
        assertEquals(View.VISIBLE, RowLanguageBinding.bind(again.getChildAt(1)).languageCheck.visibility)
    }

    @Test
    fun moreToggleWritesTheStoreAndADisabledRowDoesNothing() {
        val main = launch()
        // activeLang ja is what the readings toggle below reads and writes.
        NativeStore.of(main).set(org.json.JSONObject().put("settings", org.json.JSONObject().put("activeLang", "ja")))
        val tab = open(main, "https://example.com/a")
        main.binding.moreButton.performClick()
        val list = popup()
        tap(list, "Force on for this site")
        // Tapping this row evaluates no script on the page and leaves the pop-up open.
        assertFalse(shadowOf(tab).lastEvaluatedJavascript.orEmpty().contains("fennotra-force-on"))
        assertTrue(list.isShown)
        tap(list, "Highlight words")
        // After one tap, the store holds highlights as false.
        assertFalse(NativeStore.of(main).get(listOf("settings")).getJSONObject("settings").getBoolean("highlights"))
        // Readings turned on lights up their scope row while the list stays open.
        list.setSelection((0 until list.count).first { (list.adapter.getItem(it) as? MainActivity.MoreRow.Toggle)?.text == "Show readings" })
        idle()
        fun scope() = (0 until list.childCount).map(list::getChildAt).first { (find(it, TextView::class.java)?.text ?: "") == "Show readings for" }
        // The scope row is dimmed to 0.38 while readings are off.
        assertEquals(0.38f, scope().alpha)
        tap(list, "Show readings")
        assertTrue(Readings.on(main, "ja"))
        assertEquals(1f, scope().alpha)
    }

    @Test
    fun levelChosenOnTheWordBarReachesThePage() {
        val main = launch()
        val tab = open(main, "https://example.com/a")
        val page = shadowOf(tab).getJavascriptInterface("FennotraReader") as ReaderBridge
        // In the reader view the bottom bars are away; a selected word still brings the word bar.
        page.setReaderView(true)
        page.setWordSelected(true)
        assertTrue(main.binding.wordbar.isShown)
        idle()
        val strip = main.binding.levelStrip
        val key = main.binding.wordLevel3
        // The touch goes to the strip, at the key's horizontal centre and the strip's vertical
        // middle, so it is the strip that must hand it to the key under the finger.
        touch(strip, key.left + key.width / 2f, strip.height / 2f)
        // The chosen level reaches the page as a CustomEvent with detail 3.
        assertEquals("window.dispatchEvent(new CustomEvent('fennotra-word-status',{detail:3}))", shadowOf(tab).lastEvaluatedJavascript)
        assertTrue(key.isSelected)
        page.padListening(true)
        // Once the page's pad is listening, the bridge reports that touches are hidden.
        assertTrue(page.padHidesTouch())
        page.setWordSelected(false)
        assertEquals(View.GONE, main.binding.wordbar.visibility)
    }

    @Test
    fun themeWrittenByAPageSwitchesNightMode() {
        val main = launch()
        val page = shadowOf(main.binding.web).getJavascriptInterface("FennotraApp") as AppBridge
        page.setItems("""{"settings":{"theme":"dark"}}""")
        idle()
        // The page's theme "dark" becomes the application's night mode in UiModeManager.
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(main.getSystemService(UiModeManager::class.java)).applicationNightMode)
    }
}
