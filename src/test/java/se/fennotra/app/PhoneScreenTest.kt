/*
 * Lays out MainActivity under Robolectric's native graphics on a 411 dp wide xxhdpi screen and
 * checks the top bar in each state that navigation reaches. In every state, each shown child must
 * end inside the bar's padded width, and a shown address field must be at least 80 dp wide. It
 * also marks a word as selected through the page's reader bridge to see that the known and ignore
 * keys keep to one line. Last, it draws a bookmark row's source icon into a bitmap to see that the
 * icon paints something.
 */
package se.fennotra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The bars and sheets as StartApp shows them on a 411 dp phone, with real text measured: J3, J5, J7, J8. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PhoneScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().visible().get()

    /** Every button the top bar shows is on screen, and a shown address field has room to type. */
    private fun fits(state: String) {
        // Runs posted layout first, so the widths and positions compared are final.
        shadowOf(Looper.getMainLooper()).idle()
        val bar = main.binding.topbar
        for (view in (0 until bar.childCount).map(bar::getChildAt).filter { it.isShown })
            assertTrue("$state: ${main.resources.getResourceEntryName(view.id)} is past the edge", view.right <= bar.width - bar.paddingEnd)
        if (main.binding.address.isShown) assertTrue("$state: no room to type", main.binding.address.width >= main.dp(80))
    }

    @Test
    fun everyStateOfTheTopBarFitsAndTheWordBarKeysKeepToOneLine() {
        fits("dashboard")
        for ((state, item) in listOf("books" to R.id.nav_read, "videos" to R.id.nav_watch, "a route" to R.id.nav_words)) {
            main.binding.nav.selectedItemId = item
            fits(state)
        }
        main.binding.address.setText("example.com/a")
        main.binding.address.onEditorAction(EditorInfo.IME_ACTION_GO)
        fits("a tab")
        (shadowOf(main.binding.webHost.getChildAt(0) as BrowserWebView).getJavascriptInterface("FennotraReader") as ReaderBridge).setWordSelected(true)
        shadowOf(Looper.getMainLooper()).idle()
        // lineCount comes from the text as really measured; the key's own text names it in a
        // failure.
        for (key in listOf(main.binding.wordKnown, main.binding.wordIgnore)) assertEquals(key.text.toString(), 1, key.lineCount)
        main.onBackPressedDispatcher.onBackPressed()
        fits("the start page")
    }

    @Test
    fun theSpotifyIconShowsOnTheBookmarksSheet() {
        val lang = Languages.active(main).id
        Bookmarks.add(main, lang, "A playlist", "https://open.spotify.com/playlist/a", Bookmarks.Source.SPOTIFY)
        main.showBookmarks()
        shadowOf(Looper.getMainLooper()).idle()
        val icon = ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.rowSource)
        val card = main.getColor(R.color.card)
        // The bitmap starts in the card colour, so any pixel down the icon's middle column that
        // differs can only come from the icon itself.
        val shot = Bitmap.createBitmap(icon.width, icon.height, Bitmap.Config.ARGB_8888).apply { eraseColor(card) }
        icon.draw(Canvas(shot))
        assertTrue((0 until icon.height).any { shot.getPixel(icon.width / 2, it) != card })
    }
}
