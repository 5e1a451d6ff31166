/*
 * Binds AttributionPublisher, with no server, to a post item parsed from JSON that carries only a
 * type and a sourceDomain. It checks that the line shows the domain in flipboard_red, both as the
 * view's text colour and as one ForegroundColorSpan. setInverted(true) must then switch both to
 * white.
 */
package flipboard.gui.section

import android.app.Application
import android.support.v4.content.ContextCompat
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The plain Application keeps the app's own application class out of this test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AttributionViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun publisherLineIsTheSourceInTheAccentColourAndFollowsTheBackground() {
        val json = "{\"type\":\"post\",\"sourceDomain\":\"example.test\"}"
        val withSource = flipboard.json.JsonSerializationWrapper.fromJson(json, FeedItem::class.java)
        val view = AttributionPublisher(context)
        view.bind(Section("topic/technology", "topic", "Technology", "flipboard", null, false), withSource)

        val red = ContextCompat.getColor(context, R.color.flipboard_red)
        assertEquals("example.test", view.text.toString())
        assertEquals(red, view.currentTextColor)
        // Both the span and the view colour are checked, because a ForegroundColorSpan overrides
        // the view colour for the text it covers.
        val span = (view.text as Spanned).getSpans(0, view.text.length, ForegroundColorSpan::class.java).single()
        assertEquals(red, span.foregroundColor)

        view.setInverted(true)
        val white = ContextCompat.getColor(context, R.color.white)
        assertEquals(white, view.currentTextColor)
        assertEquals(white, (view.text as Spanned).getSpans(0, view.text.length, ForegroundColorSpan::class.java).single().foregroundColor)
    }
}
