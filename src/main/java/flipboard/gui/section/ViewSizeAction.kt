package flipboard.gui.section

import flipboard.app.FlipboardApplicationHelper
import rx.functions.Action0

internal class ViewSizeAction(private val paginator: SectionPaginator)
    : Action0 {
    /**
     * Re-paginates after a size change or a flip, using a lookahead of 1 for single-page sections
     * and for a section at its end, whose last items would otherwise never fill a page.
     */
    override fun call() {
        if (paginator.section.singlePagePagination || paginator.section.isAtEnd()) {
            paginator.paginate(1)
        } else {
            paginator.paginate(if (FlipboardApplicationHelper.isTablet) 5 else 3)
        }
        // a full-page ad that waited for its page is placed once that page exists
        paginator.placeFullPageAd()
    }
}
