/*
 * Closed set of carousel page kinds, each with a mutable position. Only section pages carry a
 * section, plus a presenter and back-press listener that start null. toString tags each kind with
 * its position, for example "Creator@5".
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionViewPresenter
import flipboard.service.Section

/**
 * One page of the home carousel: the profile, a favourite section, or the board creator.
 */
sealed class CarouselPage(var position: Int) {
    class ProfileCarouselPage(position: Int) : CarouselPage(position) {
        override fun toString() = "Profile@$position"
    }

    class SectionCarouselPage(position: Int, val section: Section) : CarouselPage(position) {
        var presenter: SectionViewPresenter? = null
        var backPressedListener: FlipboardActivity.OnBackPressedListener? = null
        override fun toString() = "Section(${section.title})@$position"
    }

    class CreatorCarouselPage(position: Int) : CarouselPage(position) {
        override fun toString() = "Creator@$position"
    }
}
