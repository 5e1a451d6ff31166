/*
 * Adds the feed/harbor-news section, refreshes it from the test server, opens DetailActivity on
 * item r1 and finds the RssDetailView in the window. The HTML that view loads into its WebView is
 * read through Robolectric's shadow. URLs handed to its WebViewClient are then checked by the
 * activities they start.
 */
package flipboard.gui.item

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import flipboard.ServerTest
import flipboard.activities.DetailActivity
import flipboard.gui.board.HomeTestSupport.await
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An RSS item opened in the detail screen shows in the feed template; its links and commands open screens. */
class RssDetailViewTest : ServerTest() {

    /**
     * Searches the view tree depth-first and returns the first RssDetailView, or null when there
     * is none.
     */
    private fun find(view: View): RssDetailView? = view as? RssDetailView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it)) }.firstOrNull() }

    @Test
    fun anRssItemFillsTheTemplateAndItsLinksAndImageCommandOpenScreens() {
        FlipboardManager.instance.getUser().addSection(Section("feed/harbor-news", "feed", "Harbor News", "flipboard", null, false))
        val section = FlipboardManager.instance.getUser().getSectionById("feed/harbor-news")
        // await drives the looper until the refresh has brought in item r1.
        Section.refresh(section, true)
        await { section.findItemById("r1") != null }

        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
                .putExtra("sid", "feed/harbor-news").putExtra("item_id_string", "r1")
        val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        val view = find(activity.window.decorView)!!
        val web = shadowOf(view.web)
        // Loading happens after setup, so the test waits until loadDataWithBaseURL has been
        // called.
        await { web.lastLoadDataWithBaseURL != null }

        val page = web.lastLoadDataWithBaseURL
        // The page's data is the failure message, so a mismatch prints the whole HTML.
        assertTrue(page.data, page.data.contains("<h1>Ferry timetable changes</h1>"))
        assertTrue(page.data.contains("Harbor News · Harbor desk"))
        assertTrue(page.data.contains("<p>The winter timetable starts <b>Monday</b>."))
        assertTrue(page.data.contains("class=\"rss-news fullscreen\""))
        // Relative references in the page resolve against the server's web/ path.
        assertEquals(server.baseUrl() + "web/", page.baseUrl)

        // A link opens outside; the page's showImage command opens the image in a new detail screen.
        web.webViewClient.shouldOverrideUrlLoading(view.web, "http://harbor.example.test/timetable")
        assertEquals("http://harbor.example.test/timetable", shadowOf(activity).nextStartedActivity.dataString)
        web.webViewClient.shouldOverrideUrlLoading(view.web, "flipboard://showImage?url=http%3A%2F%2Fharbor.example.test%2Fferry.png")
        val image = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, image.component!!.className)
        assertEquals("http://harbor.example.test/ferry.png", image.getStringExtra("detail_image_url"))
        // The image detail screen keeps the section id of the item it came from.
        assertEquals("feed/harbor-news", image.getStringExtra("sid"))

        // A tapped image whose src is its last attribute opens that image; one without a src shows its HTML.
        web.webViewClient.shouldOverrideUrlLoading(view.web, "flipboard://showHTML?url=%3Cimg%20alt%3D%22Ferry%22%20src%3D%22http%3A%2F%2Fharbor.example.test%2Fferry.png%22%3E")
        assertEquals("http://harbor.example.test/ferry.png", shadowOf(activity).nextStartedActivity.getStringExtra("detail_image_url"))
        web.webViewClient.shouldOverrideUrlLoading(view.web, "flipboard://showHTML?url=%3Cimg%20alt%3D%22Ferry%22%3E")
        // Without a src, the url parameter is passed on as it stands, still percent-encoded.
        assertEquals("%3Cimg%20alt%3D%22Ferry%22%3E", shadowOf(activity).nextStartedActivity.getStringExtra("flipmag_show_html"))
    }
}
