package se.fennotra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import se.fennotra.stubs.AnkiDroidProvider
import se.fennotra.stubs.CloudHosts
import se.fennotra.stubs.DocumentStorage
import se.fennotra.stubs.FileHosts
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README), not a test: surefire leaves it out unless asked for by name. Starts
 * the app as a launcher does, with the service it asks for and the stand-ins of stubs/, keeps the main looper going until
 * `fennotra.seconds` pass or Enter is pressed, then writes the screen to `fennotra.png`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The outside hosts' stand-ins (README), reached through the JVM's hosts file.
        CloudHosts.start()
        FileHosts.start()
        FileHosts.fill()
        AnkiDroidProvider.install()
        DocumentStorage.install()
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().visible().get()
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(FennotraService::class.java, it).create().startCommand(0, 1) }
        val until = System.currentTimeMillis() + System.getProperty("fennotra.seconds", "30").toLong() * 1000
        println("Fennotra is up (sync server on port ${se.fennotra.app.sync.SyncServer.DEFAULT_PORT} when sync is on); Enter stops it.")
        while (System.currentTimeMillis() < until && runCatching { System.`in`.available() }.getOrDefault(0) == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val root = main.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File(System.getProperty("fennotra.png", "fennotra.png")).absoluteFile
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to $png")
    }
}
