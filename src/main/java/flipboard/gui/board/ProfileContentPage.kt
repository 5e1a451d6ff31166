package flipboard.gui.board

/**
 * The content tabs of the profile page.
 */
enum class ProfileContentPage {
    TOC, MAGAZINES
}
