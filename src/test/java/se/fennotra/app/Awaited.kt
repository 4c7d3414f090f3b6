package se.fennotra.app

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Polls [answer], as a page polls a bridge, until it gives something other than "". */
fun awaited(answer: () -> String): String {
    val until = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < until) {
        answer().takeIf { it.isNotEmpty() }?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("no answer in 20 s")
}

/** The AppBridge MainActivity, started as the launcher starts it, registers on its app page; [videoPage] opens the video page. */
fun registeredAppBridge(videoPage: Boolean = false): AppBridge {
    val app = RuntimeEnvironment.getApplication()
    val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    if (videoPage) main.binding.nav.selectedItemId = R.id.nav_watch
    return shadowOf(main.binding.web).getJavascriptInterface("FennotraApp") as AppBridge
}
