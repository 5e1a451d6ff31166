package flipboard.gui.board

/**
 * What the sliding title strip shows: a title per page, which pages are actions, and each page's offset.
 */
interface TitleStripElements {
    fun isActionElement(position: Int): Boolean
    fun isLandscapeActionElement(position: Int): Boolean
    fun getPageTitle(position: Int): CharSequence?
    fun getElementCount(): Int
    fun getElementOffsetPixels(position: Int): Int
}
