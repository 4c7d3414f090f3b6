/*
 * Drives MainActivity under Robolectric from its launcher intent and checks what reaches the
 * platform: loaded URLs and evaluated script, permission requests and started activities, posted
 * notifications, FennotraService starts and NativeStore contents. Each test launches through
 * launch(), which records the controller so close() can pause, stop and destroy it afterwards.
 * Page calls are made directly on the AppBridge the activity registered as the "FennotraApp"
 * JavaScript interface. Answers that arrive later are awaited with until(), which runs the main
 * looper between checks. AnkiDroid's provider, document storage and the file hosts come from the
 * se.fennotra.stubs classes, installed before the activity needs them.
 */
package se.fennotra.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import androidx.webkit.JavaScriptReplyProxy
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import se.fennotra.app.listening.FennotraNotificationListener
import se.fennotra.app.sync.SettingsSync
import se.fennotra.stubs.AnkiDroidProvider
import se.fennotra.stubs.DocumentStorage
import se.fennotra.stubs.FileHosts

/**
 * Pages load from this origin, and their requests under it, such as /videos/<id>, are answered by
 * the WebView client's shouldInterceptRequest, as the range test below drives it.
 */
private const val ORIGIN = "https://appassets.androidplatform.net"
private const val DASHBOARD = "$ORIGIN/web/dashboard/dashboard.html"

/** The system parts MainActivity joins, from the launcher: J10-J12, J29's channel, J30, J32-J34. */
@RunWith(RobolectricTestRunner::class)
class SystemTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds every controller launch() made in this test instance, so close() can end them all;
     * JUnit makes a fresh instance per test, so the list never carries over.
     */
    private val launched = ArrayList<ActivityController<MainActivity>>()
    /**
     * A getter, so each use wraps the current NotificationManager in its shadow and reads what has
     * been posted so far.
     */
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The listener service's flattened component name, the form the enabled_notification_listeners
     * secure setting lists; the tests grant listener access by writing this value there.
     */
    private val listener get() = ComponentName(app, FennotraNotificationListener::class.java).flattenToString()

    /**
     * setup() takes the activity through create, start, post-create, resume and visible before
     * returning, so its first page load and first-run prompts have already been made when the test
     * looks.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().also { launched += it }

    /**
     * Reads back the object the activity added to its WebView under the name FennotraApp; the cast
     * fails if some other object was registered under that name.
     */
    private fun bridgeOf(main: MainActivity) = shadowOf(main.binding.web).getJavascriptInterface("FennotraApp") as AppBridge

    /** Runs the main thread, as the app's would run, until [done] holds. */
    private fun until(done: () -> Boolean) {
        // Robolectric runs main-looper work only when the test idles it, so results posted from
        // other threads would never land without the idle. 1000 rounds with a 20 ms sleep give the
        // 20 s limit named in the message below.
        repeat(1000) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        throw AssertionError("not done in 20 s")
    }

    @After
    fun close() = launched.forEach { it.pause().stop().destroy() }

    @Test
    fun whatsNewInTheFeedOpensThePageOnce() {
        // The installed versionName: the feed is filled with it, and the seen key must hold it
        // afterwards.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
        FileHosts.start(File(app.cacheDir, "hosts"))
        FileHosts.fill(version = version)
        val shell = app.getSharedPreferences("shell", Context.MODE_PRIVATE)
        // Because the seen version differs from the installed one, the first launch opens the
        // dashboard at #whats-new and stores the installed version as seen. The second launch
        // below finds the two equal and loads the plain dashboard, so the page opens once.
        shell.edit().putString(WhatsNew.SEEN_KEY, "0.9").commit()
        val web = launch().get().binding.web
        until { shadowOf(web).lastLoadedUrl == "$DASHBOARD#whats-new" }
        assertEquals(version, shell.getString(WhatsNew.SEEN_KEY, null))
        assertEquals(DASHBOARD, shadowOf(launch().get().binding.web).lastLoadedUrl)
    }

    @Test
    fun firstRunAsksAndAccessGrantedInSettingsTurnsSmartTrackingOn() {
        // Removing both asked markers makes this launch behave as a first run, whatever an earlier
        // test stored.
        NativeStore.of(app).remove(listOf("askedListenerAccess", "askedPostNotifications"))
        val started = launch()
        val main = started.get()
        val asked = shadowOf(main).lastRequestedPermission
        // Only the notification permission goes through the system prompt; listener access is a
        // special access granted in Settings, so it follows as a dialog.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // A denied answer still leads on to the listener dialog. Once the main looper has run, its
        // positive button opens the listener's detail settings screen.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, shadowOf(main).nextStartedActivity.action)

        // This is how the system records access after the user enables the listener in that
        // screen.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        // Cleared so that nextStartedService below is the start made on returning, not one made at
        // launch.
        shadowOf(app).clearStartedServices()
        // Pausing and resuming plays the return from Settings: the resume sees the listener
        // enabled, stores smartTracking as true and starts FennotraService.
        started.pause().resume()
        assertTrue(NativeStore.of(app).get(listOf("settings")).getJSONObject("settings").getBoolean("smartTracking"))
        assertEquals(FennotraService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The answered dialog holds back no later back step: on the dashboard, back leaves.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aPagesMediaSessionShowsTheNotificationAndPauseReachesThePage() {
        val main = launch().get()
        main.binding.nav.selectedItemId = R.id.nav_watch
        // The page's JSON gives the playing state, the title the notification shows and the
        // actions that become its buttons; "pause" appears as the button titled Pause.
        bridgeOf(main).mediaSession("""{"state":"playing","title":"Clip","actions":["play","pause"],"position":3,"duration":60}""")
        // Idling runs the main-thread work the bridge call left, which posts the notification.
        shadowOf(Looper.getMainLooper()).idle()
        val note = notes.getNotification(4712)
        assertEquals("Clip", note.extras.getString(Notification.EXTRA_TITLE))
        // Sending the Pause button's PendingIntent and idling brings the command back to the main
        // WebView as a script call. The window.__fennotraMediaInvoke && guard makes that call do
        // nothing on a page that defines no handler.
        note.actions.single { it.title == "Pause" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.__fennotraMediaInvoke && __fennotraMediaInvoke(\"pause\", null)",
            shadowOf(main.binding.web).lastEvaluatedJavascript)
    }

    @Test
    fun theHomePagesAnkiCallIsAnsweredThroughAnkiDroid() {
        AnkiDroidProvider.install()
        shadowOf(app).grantPermissions(AnkiDroid.PERMISSION)
        val main = launch().get()
        AnkiDroid.take()
        // Robolectric's WebView has no web message listener, so the page's messages are handed to the attached channel.
        val channel = MainActivity::class.java.getDeclaredField("anki").apply { isAccessible = true }.get(main)
        // Reached by reflection, so renaming the private anki field or AnkiChannel.handle, or
        // changing handle's parameter types, breaks this test only when it runs.
        val handle = AnkiChannel::class.java.getDeclaredMethod("handle", JSONObject::class.java, JavaScriptReplyProxy::class.java)
            .apply { isAccessible = true }
        val heard = LinkedBlockingQueue<String>()
        // Plays the page's side of the channel: each string posted back is queued in arrival
        // order, and byte messages are dropped.
        val page = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { heard.put(message) }
            override fun postMessage(message: ByteArray) {}
        }
        handle(channel, JSONObject("""{"op":"hello","id":1}"""), page)
        // A pick made through the page's bridge is accepted and reaches the channel's page as a
        // nudge event with why "queued", between the two replies.
        assertTrue(bridgeOf(main).ankiPost("""{"type":"ankiPick","lang":"ja","word":"猫"}"""))
        handle(channel, JSONObject("""{"op":"call","id":2,"action":"deckNames"}"""), page)
        // Replies need not arrive at once, so the main thread runs until all three are in. The
        // deck list holds only Default, the one deck of a fresh stub provider.
        until { heard.size == 3 }
        assertEquals(listOf("""{"id":1,"ok":true}""", """{"event":"nudge","why":"queued"}""", """{"id":2,"ok":true,"result":["Default"]}"""),
            heard.toList())
    }

    @Test
    fun aFolderPickedThroughTheActivityTakesTheBackup() {
        // Without a passphrase that an earlier test left in the store, so that the file is plain.
        NativeStore.of(app).remove(listOf(SettingsSync.PASSPHRASE_KEY))
        val main = launch().get()
        // The page's request opens the system folder picker. The stub storage is installed before
        // the result is handed back, so the tree URI the activity receives resolves to a folder.
        bridgeOf(main).backupPickFolder()
        val asked = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.action)
        DocumentStorage.install()
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, Intent().setData(DocumentStorage.tree("Backups")))
        // backupNow answers JSON with ok true, and the file it wrote under the picked folder is
        // named fennotra-backup.json.
        assertTrue(JSONObject(bridgeOf(main).backupNow()).getBoolean("ok"))
        assertTrue(DocumentStorage.file("Backups/fennotra-backup.json").readText().contains("fennotra-backup"))
    }

    @Test
    fun aPickedVideoIsRegisteredAndServedByRange() {
        // The document URI is taken first and its 100 bytes written after. Byte n holds the value
        // n, so a range's content is known from its offsets.
        val clip = DocumentStorage.document("Movies/clip.mp4")
        DocumentStorage.file("Movies/clip.mp4").writeBytes(ByteArray(100) { it.toByte() })
        DocumentStorage.install()
        val main = launch().get()
        main.binding.nav.selectedItemId = R.id.nav_watch
        bridgeOf(main).videoPick("video")
        val asked = shadowOf(main).nextStartedActivityForResult.intent
        // Every flag in URI_GRANTS must be set on the picker intent, not just some of them.
        assertEquals(URI_GRANTS, asked.flags and URI_GRANTS)
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, Intent().setData(clip))
        val videos = NativeStore.of(app).get(listOf("videos")).getJSONObject("videos")
        // The store's videos map is keyed by the id the activity assigned; single() fails if the
        // pick registered no clip.mp4 or more than one.
        val id = videos.keys().asSequence().single { videos.getJSONObject(it).getString("name") == "clip.mp4" }

        val web = main.binding.web
        // Only the URL and the Range header matter to this request; the other members describe a
        // plain subresource GET.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("$ORIGIN/videos/$id")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Range" to "bytes=10-19")
        }
        val served = shadowOf(web).webViewClient.shouldInterceptRequest(web, request)!!
        assertEquals(206, served.statusCode)
        assertEquals("video/mp4", served.mimeType)
        // bytes=10-19 counts both ends, so it covers 10 bytes, 10 through 19, of the 100. Hence
        // status 206 and this Content-Range.
        assertEquals("bytes 10-19/100", served.responseHeaders["Content-Range"])
        // Read and closed as WebView reads it.
        assertArrayEquals(ByteArray(10) { (10 + it).toByte() }, served.data.use { it.readBytes() })
    }

    @Test
    fun saveFileWritesThroughThePickerAndOpenRecentOpensThePage() {
        val main = launch().get()
        val bridge = bridgeOf(main)
        // saveFile returns true once it has started the create-document picker, titled with the
        // file name. The text is written only after the picked document comes back.
        assertTrue(bridge.saveFile("words.csv", "猫,katt\n"))
        val asked = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("words.csv", asked.getStringExtra(Intent.EXTRA_TITLE))
        DocumentStorage.install()
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, Intent().setData(DocumentStorage.document("Documents/words.csv")))
        assertEquals("猫,katt\n", DocumentStorage.file("Documents/words.csv").readText())

        // A "pages" entry loads into the main WebView; a "web" entry opens a BrowserWebView added
        // as the last child of webHost.
        bridge.openRecent("pages", "$ORIGIN/web/books/books.html")
        assertEquals("$ORIGIN/web/books/books.html", shadowOf(main.binding.web).lastLoadedUrl)
        bridge.openRecent("web", "https://example.org/a")
        val tab = main.binding.webHost.getChildAt(main.binding.webHost.childCount - 1) as BrowserWebView
        assertEquals("https://example.org/a", shadowOf(tab).lastLoadedUrl)
    }

    @Test
    fun aPlayingSessionIsCountedIntoTheDaysStatsAndTheNotification() {
        val store = NativeStore.of(app)
        // The starting state is an empty Japanese stats map, Japanese active, smart tracking on
        // and sync off.
        store.set(JSONObject().put("stats:ja", JSONObject())
            .put("settings", JSONObject().put("activeLang", "ja").put("smartTracking", true).put("syncEnabled", false)))
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        // A session owned by another package, with a title and a playing state. It is added to the
        // session manager's shadow so the app, with listener access granted, can find it among the
        // active sessions.
        val podcast = MediaController(app, MediaSession(app, "podcast").sessionToken)
        shadowOf(podcast).setPackageName("com.example.podcasts")
        shadowOf(podcast).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "ねこのはなし").build())
        shadowOf(podcast).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(podcast)

        launch()
        // Robolectric records a started service but does not run it, so the start that launch()
        // asked for is built and run here by hand.
        val service = Robolectric.buildService(FennotraService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        try {
            // The ongoing notification's text names the active language, ja here.
            until { notes.getNotification(4711)?.extras?.getString(Notification.EXTRA_TEXT) == "Counting your Japanese listening" }
            // Paused a minute on (the service's tick): the span closes and its minutes are banked.
            shadowOf(podcast).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 60_000, 0f).build())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            val days = { store.get(listOf("stats:ja")).getJSONObject("stats:ja") }
            // Re-read on each check. Which day key receives the minutes is not asserted, so any
            // day with listenedMs above zero passes.
            until { days().keys().asSequence().any { days().getJSONObject(it).optLong("listenedMs") > 0 } }
        } finally {
            // Destroyed even when an assertion fails, so the service does not run on into later
            // tests.
            service.destroy()
        }
    }
}
