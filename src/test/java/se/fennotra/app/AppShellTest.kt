/*
 * Starts MainActivity the way a launcher would and checks what the user meets first: the dashboard
 * page, the StoreWait screen while a large legacy store.json is moved, and the AppBridge the page
 * registers. Each case builds its own activity through launch(). The legacy case first waits for
 * the previous start's seeding to finish, then clears NativeStore's instance and runs a hand-built
 * FennotraApp as a new process would. The bridge case writes through AppBridge and idles the main
 * looper so the store's change notice reaches the page.
 */
package se.fennotra.app

import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The app as a launcher starts it: J1 start, J2 app pages, J28 analysis through the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The launcher intent used when the package manager resolves no launch intent, and always in
     * the legacy case.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)

    /**
     * setup() takes the activity through create, start and resume, so its views and WebView are in
     * place when get() returns it.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName) ?: launcher).setup().get()

    @Test
    fun launcherReachesMainActivity() {
        val main = launch()
        assertFalse(main.isFinishing)
        // The dashboard is the first page the shell loads after a launcher start.
        assertEquals("https://appassets.androidplatform.net/web/dashboard/dashboard.html", shadowOf(main.binding.web).lastLoadedUrl)
    }

    @Test
    fun legacyStoreWaitsInStoreWaitThenHandsBack() {
        // A fresh process whose files hold a legacy store.json, once the last start's seeding has let the store go.
        launch()
        // The store can only be replaced once the previous start's seeding has let it go, so this
        // polls Dictionary.status every 20 ms until seeding is false.
        while (Dictionary.status(app, null).optBoolean("seeding")) Thread.sleep(20)
        // Hundreds of thousands of legacy words, so that the move takes a while.
        val words = JSONObject().apply { for (i in 0 until 300_000) put("word$i", i % 5) }
        File(app.filesDir, "store.json").writeText(JSONObject().put("settings", JSONObject().put("activeLang", "ja")).put("words:ja", words).toString())
        // Clearing NativeStore's static instance makes the next NativeStore.of open the store from
        // files again, as a new process would.
        NativeStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val fresh = FennotraApp()
        // attachBaseContext is protected, so reflection gives the hand-built FennotraApp the real
        // base context before its onCreate runs.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", android.content.Context::class.java)
            .apply { isAccessible = true }.invoke(fresh, app.baseContext)
        fresh.onCreate()
        // ready is still false right after onCreate returns, so the move has not run to its end on
        // the main thread.
        assertFalse(FennotraApp.ready)

        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // With the store not ready, MainActivity finishes itself and starts StoreWait instead.
        assertTrue(main.isFinishing)
        val wait = shadowOf(main).nextStartedActivity
        assertEquals(StoreWait::class.java.name, wait.component?.className)

        // The launch did not wait for the move on the main thread: StoreWait shows while it goes on.
        val waiting = Robolectric.buildActivity(StoreWait::class.java, wait).setup()
        assertFalse(FennotraApp.ready)
        assertFalse(waiting.get().isFinishing)
        val until = System.currentTimeMillis() + 30_000
        // Idles the main looper in 50 ms steps for up to 30 s, so the work the move posts when it
        // ends can run and set ready.
        while (!FennotraApp.ready && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        assertTrue(FennotraApp.ready)
        // Once the store is ready, StoreWait hands back by starting MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(waiting.get()).nextStartedActivity.component?.className)
        // The legacy settings survive the move: activeLang still reads "ja".
        assertEquals("ja", NativeStore.of(app).get(listOf("settings")).getJSONObject("settings").getString("activeLang"))
    }

    @Test
    fun navigationAndTheRegisteredBridge() {
        val main = launch()
        val web: WebView = main.binding.web
        // Choosing the read tab loads the books page into the same WebView.
        main.binding.nav.selectedItemId = R.id.nav_read
        assertEquals("https://appassets.androidplatform.net/web/books/books.html", shadowOf(web).lastLoadedUrl)

        val bridge = shadowOf(web).getJavascriptInterface("FennotraApp") as AppBridge
        // setItems answers with a positive number when it accepts the write.
        assertTrue(bridge.setItems("""{"books":{"b1":{"title":"Kokoro"}}}""") > 0)
        // The change notice to the page is posted to the main looper, so it has to run before
        // lastEvaluatedJavascript shows it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Kokoro", NativeStore.of(app).get(listOf("books")).getJSONObject("books").getJSONObject("b1").getString("title"))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("__fennotraStoreChanged"))

        // J28: Kuromoji through the same bridge.
        val tokens = JSONArray(bridge.analyze("""["猫が好きです"]""")).getJSONArray(0)
        assertEquals("猫", tokens.getJSONObject(0).getString("surface_form"))
        assertEquals("好き", tokens.getJSONObject(2).getString("surface_form"))
    }
}
