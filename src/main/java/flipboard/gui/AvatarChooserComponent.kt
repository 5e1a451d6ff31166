package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.widget.ImageView

import flipboard.activities.AccountAvatarActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.util.Load

/**
 * The avatar of the sign-up details page: tapping imageView opens the avatar picker; the picture
 * chosen there is shown and kept in avatarUrl, and onAvatarChosen runs.
 */
class AvatarChooserComponent(private val activity: FlipboardActivity, private val imageView: ImageView, private val onAvatarChosen: () -> Unit) {
    /** The chosen picture's URL; null until one is chosen, empty for the default picture. */
    var avatarUrl: String? = null
        private set

    init {
        imageView.setOnClickListener {
            activity.startActivityForResult(AccountAvatarActivity.createIntent(activity), REQUEST_CHOOSE_AVATAR, object : FlipboardActivity.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        avatarUrl = data.getStringExtra(AccountAvatarActivity.EXTRA_AVATAR_URL)
                        if (avatarUrl.isNullOrEmpty()) {
                            imageView.setImageResource(R.drawable.icon_default_avatar)
                        } else {
                            Load.with(activity).circleCrop().placeholder(R.drawable.icon_default_avatar).load(avatarUrl).into(imageView)
                        }
                        onAvatarChosen()
                    }
                }
            })
        }
    }

    companion object {
        private const val REQUEST_CHOOSE_AVATAR = 7301
    }
}
