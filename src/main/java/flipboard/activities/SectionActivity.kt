package flipboard.activities

import android.os.Bundle
import flipboard.gui.section.SectionViewPresenter
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager

/**
 * The section activity: the section of extra "sid", a favourite or not, shown through a
 * [SectionViewPresenter]. With "should_finish_other_section_activites" the section screens
 * opened before it close.
 */
class SectionActivity : FeedActivity() {
    private lateinit var presenter: SectionViewPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("should_finish_other_section_activites", false)) {
            open.forEach { it.finish() }
        }
        open += this
        section = FlipboardManager.instance.getSectionRegistry().sectionFor(FeedSectionLink().also { it.remoteid = intent.getStringExtra("sid") })
        presenter = SectionViewPresenter(intent.getStringExtra("flipboard_nav_from") ?: "section", true, section, null, false) { this }
        setContentView(presenter.contentView)
        presenter.initialize(savedInstanceState?.getBundle("section_state"))
        // A section loaded before is not fetched again, so an invite it was opened with is posted now.
        section.postPendingInvite()
    }

    /** A section stands upright, as on the home carousel. */
    override fun lockLandscape() {}

    override fun onResume() {
        super.onResume()
        presenter.start()
    }

    override fun onPause() {
        presenter.pause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState()?.let { outState.putBundle("section_state", it) }
    }

    override fun onBackPressed() {
        if (!presenter.onBackPressed()) super.onBackPressed()
    }

    override fun onDestroy() {
        open -= this
        presenter.destroy()
        super.onDestroy()
    }

    companion object {
        private val open = mutableListOf<SectionActivity>()
    }
}
