/*
 * Builds a white vertical sheet body with a done button on top and one checkbox per board topic.
 * Toggling a checkbox calls setTopic, which reads the board's current version from the server and
 * then adds or removes that topic's exclusion. Once the server replies on the main thread, the
 * topic's local flags are updated and the section is refreshed. Any failure shows an error toast
 * instead.
 */
package flipboard.gui.board

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent

/**
 * The board customizer sheet: the board's topics, each turned off (excluded from the board on the
 * server) or on again with a tap, and a button above the sheet that closes it.
 */
class BoardCustomizePresenter(section: Section, activity: FlipboardActivity, sheetLayout: BottomSheetLayout,
                              navMethod: UsageEvent.MethodEventData, navFrom: String, onDone: () -> Unit) {
    /**
     * The sheet is dismissed before onDone runs, so onDone sees it already closing.
     */
    val headerButton: View = Button(activity).apply {
        setText(R.string.board_customize_done)
        setOnClickListener {
            sheetLayout.dismissSheet()
            onDone()
        }
    }
    /**
     * This must stay declared below headerButton, because property initializers run in declaration
     * order and this block adds headerButton.
     */
    val contentView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        addView(headerButton)
        // With null subsections the sheet holds only the done button.
        section.meta.subsections?.forEach { topic ->
            addView(CheckBox(activity).apply {
                text = topic.title
                // A topic counts as on unless its flags contain "excluded", so null flags start
                // checked.
                isChecked = topic.flags?.contains("excluded") != true
                // The listener is attached after isChecked is set, so setting the initial state
                // sends no request.
                setOnCheckedChangeListener { _, on -> setTopic(activity, section, topic, on) }
            })
        }
    }

    /** Sends the topic's exclusion (or its undoing) with the board's current version; the board is then fetched anew. */
    private fun setTopic(activity: FlipboardActivity, section: Section, topic: TocSection, on: Boolean) {
        val client = FlapClient.getClient()
        // Board info is fetched on every toggle, so the update carries the latest version. An
        // empty results list makes first() throw, which ends in the error toast.
        client.getBoardInfo(section.getBoardId())
                .concatMap {
                    val version = it.results.first().version
                    if (on) client.updateBoardRemoveExclusion(section.getBoardId(), topic.remoteid, version, true)
                    else client.updateBoardAddExclusion(section.getBoardId(), topic.remoteid, version)
                }
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext {
                    // Throwing here routes an unsuccessful response to doOnError, so the flags
                    // stay unchanged and the toast appears.
                    if (!it.success) throw IllegalStateException(it.errormessage)
                    topic.flags = if (on) null else listOf("excluded")
                    Section.refresh(section, true)
                }
                .doOnError { activity.toaster.showError(activity.getString(R.string.magazine_edit_error)) }
                .subscribe(ObserverAdapter())
    }
}
