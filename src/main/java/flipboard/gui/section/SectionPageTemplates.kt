/*
 * Builds the fixed set of page templates once, as shared values, through area and template, so
 * that each template carries both a portrait and a landscape layout. getTemplates then chooses
 * among them by screen width.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * The catalogue of page templates. Each area is x, y, width, height as fractions of the page,
 * first in portrait, then in landscape.
 */
object SectionPageTemplates {
    /**
     * The single fullBleed argument sets both of the Area's flags; only singleItem's area and
     * threeUpCover's first area pass true.
     */
    private fun area(portrait: FloatArray, landscape: FloatArray, fullBleed: Boolean = false) =
            SectionPageTemplate.Area(portrait, landscape, fullBleed, fullBleed)

    /**
     * The same area list is passed twice. tweetList comes after the vararg, so a caller must name
     * it, and it defaults to false.
     */
    private fun template(name: String, description: String, maxFrequency: Float, types: List<String>, firstPage: Boolean,
                         partnerFirstPage: Boolean, vararg areas: SectionPageTemplate.Area, tweetList: Boolean = false) =
            SectionPageTemplate(name, description, maxFrequency, types, tweetList, firstPage, partnerFirstPage, areas.toList(), areas.toList())

    /**
     * The whole page: x 0, y 0, width 1, height 1, used for both orientations.
     */
    private val whole = floatArrayOf(0f, 0f, 1f, 1f)

    /**
     * With one area there is no inner edge, so the divider view draws no lines on this page.
     */
    @JvmStatic
    val singleItem = template("single", "one item on the whole page", 0f, listOf("single"), true, true, area(whole, whole, true))

    @JvmStatic
    val numberedSingleArticle = template("numberedSingle", "one numbered article", 0f, listOf("single"), true, true, area(whole, whole))

    /**
     * Portrait stacks two halves and landscape puts them side by side: the second area starts at y
     * 0.5 in portrait and at x 0.5 in landscape.
     */
    @JvmStatic
    val numberedTablet = template("numberedTablet", "two numbered articles side by side", 0f, listOf("list"), true, true,
            area(floatArrayOf(0f, 0f, 1f, 0.5f), floatArrayOf(0f, 0f, 0.5f, 1f)),
            area(floatArrayOf(0f, 0.5f, 1f, 0.5f), floatArrayOf(0.5f, 0f, 0.5f, 1f)))

    /**
     * Same geometry as numberedTablet, but for "text" items and not allowed on partner first
     * pages.
     */
    @JvmStatic
    val twoUp = template("twoUp", "two items, one above the other", 0f, listOf("text"), true, false,
            area(floatArrayOf(0f, 0f, 1f, 0.5f), floatArrayOf(0f, 0f, 0.5f, 1f)),
            area(floatArrayOf(0f, 0.5f, 1f, 0.5f), floatArrayOf(0.5f, 0f, 0.5f, 1f)))

    /**
     * The lead takes the top half in portrait or the left half in landscape, and the two small
     * areas split the remaining half between them.
     */
    @JvmStatic
    val threeUp = template("threeUp", "a lead item over two small ones", 0.5f, listOf("text", "image"), false, false,
            area(floatArrayOf(0f, 0f, 1f, 0.5f), floatArrayOf(0f, 0f, 0.5f, 1f)),
            area(floatArrayOf(0f, 0.5f, 0.5f, 0.5f), floatArrayOf(0.5f, 0f, 0.5f, 0.5f)),
            area(floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f), floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f)))

    @JvmStatic
    val threeUpCover = template("threeUpCover", "a franchise cover over two items", 0f, listOf("franchise"), false, false,
            area(floatArrayOf(0f, 0f, 1f, 0.5f), floatArrayOf(0f, 0f, 0.5f, 1f), true),
            area(floatArrayOf(0f, 0.5f, 0.5f, 0.5f), floatArrayOf(0.5f, 0f, 0.5f, 0.5f)),
            area(floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f), floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f)))

    /**
     * The quarters sit in the same place in both orientations, so on a 1000 by 1600 page each one
     * is 500 by 800.
     */
    @JvmStatic
    val fourUpGrid = template("fourUpGrid", "four items in a grid", 0.25f, listOf("grid"), false, false,
            area(floatArrayOf(0f, 0f, 0.5f, 0.5f), floatArrayOf(0f, 0f, 0.5f, 0.5f)),
            area(floatArrayOf(0.5f, 0f, 0.5f, 0.5f), floatArrayOf(0.5f, 0f, 0.5f, 0.5f)),
            area(floatArrayOf(0f, 0.5f, 0.5f, 0.5f), floatArrayOf(0f, 0.5f, 0.5f, 0.5f)),
            area(floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f), floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f)))

    /** Screens narrower than 600dp get the phone templates, wider ones the grid as well. */
    @JvmStatic
    fun getTemplates(widthDips: Int, heightDips: Int): List<SectionPageTemplate> =
            if (widthDips < 600) listOf(singleItem, twoUp, threeUp) else listOf(singleItem, twoUp, threeUp, fourUpGrid)
}
