package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import flipboard.app.R

/**
 * The avatar picker of the sign-up details page: the picture (tap it to choose another) and Done,
 * which hands the chosen picture's URL back (extra "avatar_url"; empty for the default picture).
 */
class AccountAvatarActivity : ChooseAvatarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val size = (128 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        val avatarView = ImageView(this)
        avatarView.id = R.id.avatar_view
        avatarView.setOnClickListener { choosePicture(it) }
        layout.addView(avatarView, LinearLayout.LayoutParams(size, size))
        val done = Button(this)
        done.setText(R.string.done)
        done.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_AVATAR_URL, avatarUrls[0]))
            finish()
        }
        layout.addView(done)
        setContentView(layout)
    }

    companion object {
        const val EXTRA_AVATAR_URL = "avatar_url"

        fun createIntent(context: Context): Intent = Intent(context, AccountAvatarActivity::class.java)
    }
}
