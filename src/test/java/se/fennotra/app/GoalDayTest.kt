/*
 * Moves the default time zone so that local time is between 02:00 and 03:00, then banks a minute
 * of listening through the video page's bridge in two languages with different goal reset hours.
 * It checks that sv, resetting at 4, credits the day before, while de, resetting at 0, credits
 * today. The zone is restored after the case.
 */
package se.fennotra.app

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J34: listening banked before the goals' reset hour counts toward the day before. */
@RunWith(RobolectricTestRunner::class)
class GoalDayTest {
    /**
     * The zone before the case, which zoneBack sets again after it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun zoneBack() = TimeZone.setDefault(zone)

    @Test
    fun aMinuteBeforeTheResetHourGoesToTheDayBefore() {
        // A zone where it is now between 02:00 and 03:00, before a reset hour of 4.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // The offset that makes the local hour 2, folded into -11 to +12. With UTC hour 10, (2 -
        // 10 + 24) % 24 is 16, above 12, so the offset is -8. With UTC hour 23 it is 3.
        val offset = (2 - utcHour + 24) % 24 - (if ((2 - utcHour + 24) % 24 > 12) 24 else 0)
        // %+03d writes the sign and two digits, as in GMT-08:00 or GMT+03:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)))
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = day.format(Calendar.getInstance().time)
        val yesterday = day.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }.time)

        val app = RuntimeEnvironment.getApplication()
        val bridge = registeredAppBridge(videoPage = true)
        // sv resets at 4, after the local hour of 2, while de resets at midnight, before it.
        bridge.setItems("""{"goals:sv":{"resetHour":4},"goals:de":{"resetHour":0},"stats:sv":{},"stats:de":{}}""")
        bridge.listenLocalVideo("sv", 60_000L, "a video")
        bridge.listenLocalVideo("de", 60_000L, "a video")

        val stats = NativeStore.of(app).get(listOf("stats:sv", "stats:de"))
        assertEquals(60_000L, stats.getJSONObject("stats:sv").getJSONObject(yesterday).getLong("listenedMs"))
        // The sv stats hold no day but yesterday, so nothing went to today.
        assertEquals(listOf(yesterday), stats.getJSONObject("stats:sv").keys().asSequence().toList())
        // With a reset hour of 0, the same minute counts toward today.
        assertEquals(60_000L, stats.getJSONObject("stats:de").getJSONObject(today).getLong("listenedMs"))
    }
}
