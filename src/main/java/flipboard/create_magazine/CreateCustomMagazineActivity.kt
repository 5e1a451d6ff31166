package flipboard.create_magazine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.service.FlapClient
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo

const val EXTRA_REMOTE_ID = "extra_remote_id"
const val EXTRA_SCROLL_TO_BOTTOM = "extra_scroll_to_bottom"
const val EXTRA_VIEW_MAGAZINE = "extra_view_magazine"

/**
 * Creates a board from a title and a topic and returns its remote id. The content server makes
 * boards only, so a magazine or group magazine ends with an error and no result.
 */
class CreateCustomMagazineActivity : FlipboardActivity() {
    enum class Type { Board, GroupMagazine, Magazine }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = intent.getSerializableExtra(EXTRA_TYPE) as Type
        val isBoard = intent.getBooleanExtra(EXTRA_IS_BOARD, false)
        val title = EditText(this).apply { setHint(R.string.create_magazine_title_hint) }
        val topic = EditText(this).apply { setHint(R.string.create_magazine_topic_hint) }
        val create = Button(this).apply { setText(R.string.create_magazine_create) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(topic)
            addView(create)
        })
        create.setOnClickListener {
            if (type != Type.Board) {
                FLToast.showError(this, getString(R.string.create_magazine_failed))
                return@setOnClickListener
            }
            val topicId = topic.text.toString().trim()
            FlapClient.getClient().createBoard(title.text.toString().trim(), topicId, listOf(topicId))
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .subscribe({ response ->
                        val section = response.getSection()
                        if (response.success && section != null) {
                            setResult(Activity.RESULT_OK, Intent()
                                    .putExtra(EXTRA_REMOTE_ID, section.meta.getRemoteid())
                                    .putExtra(EXTRA_SCROLL_TO_BOTTOM, isBoard)
                                    .putExtra(EXTRA_VIEW_MAGAZINE, false))
                            finish()
                        } else {
                            FLToast.showError(this, response.errormessage ?: getString(R.string.create_magazine_failed))
                        }
                    }, { FLToast.showError(this, getString(R.string.create_magazine_failed)) })
        }
    }

    companion object {
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_IS_BOARD = "extra_is_board"

        @JvmStatic
        fun start(activity: Activity, type: Type, isBoard: Boolean, navFrom: String, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, CreateCustomMagazineActivity::class.java)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_IS_BOARD, isBoard)
                    .putExtra("extra_nav_from", navFrom), requestCode)
        }
    }
}
