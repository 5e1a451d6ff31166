/*
 * Lets the user create a board (title plus topic), a magazine or a group magazine. A caller starts
 * it with start() and gets the new section's remote id back through setResult. On a tap, the
 * matching FlapClient call runs on the IO scheduler. A successful response with a section adds any
 * returned magazine to the user's magazines, then adds the section through UserDataCache. The
 * result is delivered on the main thread; any failure shows an error toast and keeps the screen
 * open.
 */
package flipboard.create_magazine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.io.UserDataCache
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import rx.Observable

/**
 * Result extras: the created section's remote id, whether the caller should scroll to the bottom,
 * and whether to open the magazine. This screen always sets the last one to false.
 */
const val EXTRA_REMOTE_ID = "extra_remote_id"
const val EXTRA_SCROLL_TO_BOTTOM = "extra_scroll_to_bottom"
const val EXTRA_VIEW_MAGAZINE = "extra_view_magazine"

/**
 * Creates a board from a title and a topic, or a magazine or group magazine (others may invite)
 * from a title, adds it to the user's sections (a magazine to their magazines too) and returns its
 * remote id.
 */
class CreateCustomMagazineActivity : FlipboardActivity() {
    enum class Type { Board, GroupMagazine, Magazine }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The type set in start() decides which create call runs and whether the topic field
        // shows.
        val type = intent.getSerializableExtra(EXTRA_TYPE) as Type
        // Not used to pick the call; it only becomes the scroll-to-bottom flag in the result.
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
        topic.visibility = if (type == Type.Board) View.VISIBLE else View.GONE
        create.setOnClickListener {
            val topicId = topic.text.toString().trim()
            // For a board, the trimmed topic text is sent both as the topic and as the only entry
            // of the topic list, so "tech" goes out as "tech" and ["tech"].
            val created = if (type == Type.Board) FlapClient.getClient().createBoard(title.text.toString().trim(), topicId, listOf(topicId))
                    else FlapClient.getClient().createMagazine(title.text.toString().trim(), type == Type.GroupMagazine)
            // The request runs on IO; flatMap chains the follow-up add, so only one result or one
            // error reaches subscribe.
            created.subscribeOnIo()
                    .flatMap { response ->
                        val section = response.getSection()
                        // A success flag without a section counts as a failure.
                        if (response.success && section != null) {
                            val user = FlipboardManager.instance.getUser()
                            response.magazine?.let { user.updateMagazines(user.getMagazines() + it) }
                            // The result comes back once the section is among the user's.
                            UserDataCache.addSection(section, intent.getStringExtra("extra_nav_from") ?: "create_magazine").map { section }
                        } else {
                            // A failure becomes an Observable error, so it reaches the toast in
                            // subscribe's error callback. The message is the server's, or a
                            // generic text when the server sent none.
                            Observable.error<Section>(IllegalStateException(response.errormessage ?: getString(R.string.create_magazine_failed)))
                        }
                    }
                    .observeOnMainThread()
                    .subscribe({ section ->
                        setResult(Activity.RESULT_OK, Intent()
                                .putExtra(EXTRA_REMOTE_ID, section.meta.getRemoteid())
                                .putExtra(EXTRA_SCROLL_TO_BOTTOM, isBoard)
                                .putExtra(EXTRA_VIEW_MAGAZINE, false))
                        // The activity finishes only after a success; an error leaves it open so
                        // the user can try again.
                        finish()
                    }, { e -> FLToast.showError(this, e.message ?: getString(R.string.create_magazine_failed)) })
        }
    }

    companion object {
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_IS_BOARD = "extra_is_board"

        /**
         * Uses startActivityForResult so the caller hears the new remote id under requestCode;
         * navFrom is passed on to UserDataCache.addSection.
         */
        @JvmStatic
        fun start(activity: Activity, type: Type, isBoard: Boolean, navFrom: String, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, CreateCustomMagazineActivity::class.java)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_IS_BOARD, isBoard)
                    .putExtra("extra_nav_from", navFrom), requestCode)
        }
    }
}
