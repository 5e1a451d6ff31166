package flipboard.gui.board

import flipboard.app.R

/**
 * Popover hints of the profile page: the tab they need, the view they point at and their text.
 */
enum class Hint(val requiredContentPage: ProfileContentPage, val hintType: String, val anchorViewId: Int,
                val hintStringResId: Int, val usageType: String) {
    TOC_TILE_OPTIONS(ProfileContentPage.TOC, "hint_toc_tile_options", R.id.profile_toc_list,
            R.string.hint_toc_tile_options, "toc_tile_options"),
    MAGAZINE_TILE_OPTIONS(ProfileContentPage.MAGAZINES, "hint_magazine_tile_options", R.id.profile_magazine_list,
            R.string.hint_magazine_tile_options, "magazine_tile_options")
}
