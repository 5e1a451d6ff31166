package flipboard.gui.section

/**
 * Sets a page's header title on the UI thread.
 */
internal class HeaderTitleUpdateAction(private val observer: SectionPageHeaderObserver, private val title: String) : Runnable {
    override fun run() {
        observer.titleText.setText(title)
    }
}
