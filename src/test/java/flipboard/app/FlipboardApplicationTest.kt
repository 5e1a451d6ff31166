/*
 * Robolectric creates the FlipboardApplication before each test. The first test reads what its
 * onCreate wrote to the flipboard_settings preferences and checks that waitForInitialization
 * returns promptly. The second test stores a locale override, calls onCreate again and checks that
 * the override was applied.
 */
package flipboard.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FlipboardApplicationTest {
    /**
     * A getter, so each use fetches the preferences from the current application instance.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    @Test
    fun onCreateKeepsVersionAndLaunchBookkeeping() {
        val app = RuntimeEnvironment.getApplication() as FlipboardApplication
        assertSame(app, FlipboardApplicationHelper.appContext)
        assertEquals("4.0.10", prefs.getString("lastLaunchedVersion", null))
        // A count of 1, because onCreate has run once for this fresh application.
        assertEquals(1, prefs.getInt("currentVersionLaunchCount", 0))
        assertEquals("4.0.10.4184", prefs.getString("lastLaunchedMinorVersion", null))
        assertEquals(0, prefs.getInt("analytics_tracker", -1))
        assertTrue(prefs.getLong("firstLaunchTime", 0) > 0)
        // setup has finished, so waiting returns at once
        val start = System.nanoTime()
        FlipboardApplication.waitForInitialization()
        // The limit is one second, measured in nanoseconds.
        assertTrue(System.nanoTime() - start < 1_000_000_000L)
    }

    @Test
    fun localeOverrideWithoutCountryGetsTheLanguageAsCountry() {
        val app = RuntimeEnvironment.getApplication() as FlipboardApplication
        val before = Locale.getDefault()
        // commit() writes synchronously, so the onCreate call below reads the override.
        prefs.edit().putString("locale_override", "fr").commit()
        try {
            app.onCreate()
            // The override gives only a language, "fr", and the country is filled with the same
            // code, giving fr_FR.
            assertEquals(Locale("fr", "FR"), Locale.getDefault())
            assertEquals("fr", app.resources.configuration.locale.language)
        } finally {
            // The default locale is JVM-wide, so it is restored even if an assertion fails.
            Locale.setDefault(before)
        }
    }
}
