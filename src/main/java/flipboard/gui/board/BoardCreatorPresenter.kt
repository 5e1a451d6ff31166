package flipboard.gui.board

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.TopicInfo
import flipboard.service.FlapClient
import flipboard.toolbox.usage.UsageEvent
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The last page of the home carousel: the topics the server offers, each a button that creates a
 * board, and one that creates a custom board. Its title fades in as the page scrolls in.
 */
class BoardCreatorPresenter(activity: FlipboardActivity, private val onCreateBoard: (TopicInfo) -> Unit) {
    private val list = LinearLayout(activity)
    val view: View = ScrollView(activity).apply { addView(list) }
    var titleAlpha = 0f
        private set
    var titleOffset = 0f
        private set

    init {
        list.orientation = LinearLayout.VERTICAL
        list.addView(button(activity, activity.getString(R.string.create_custom_board), BoardsRecyclerView.CustomBoardInfo()))
        FlapClient.getClient().topics()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> response.topics?.forEach { list.addView(button(activity, it.title, it)) } }, {})
    }

    private fun button(activity: FlipboardActivity, label: String?, topic: TopicInfo) = Button(activity).apply {
        text = label
        setOnClickListener { onCreateBoard(topic) }
    }

    /** 0 while the page is away, 1 once it is fully shown. */
    fun setScrollProgress(progress: Float) {
        titleAlpha = progress
        titleOffset = (1 - progress) * view.width / 2
    }

    companion object {
        @JvmStatic
        fun trackPageView() {
            UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, "board_creator")
                    .submit()
        }
    }
}
