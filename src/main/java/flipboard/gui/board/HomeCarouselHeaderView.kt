/*
 * Lays out a header bar and animates it between three states driven by one progress value. At 0
 * the logo and main buttons rest at the edges. Toward -1 the logo shrinks onto the profile-side
 * placeholder while settings, find-friends and search slide in from the left. Toward 1 the logo
 * shrinks onto the creator-side placeholder while the main buttons fade and slide away. onLayout
 * records the logo's target positions and reapplies the stored progress, so the animation depends
 * on layout having run. While disabled, the view ignores all touches.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import butterknife.bindDimen
import butterknife.bindView
import flipboard.gui.FLViewGroup
import flipboard.gui.section.ItemDisplayUtil
import flipboard.service.FlipboardManager
import flipboard.service.getAppConfig
import flipboard.toolbox.applyImageMatrix
import flipboard.util.Load

class HomeCarouselHeaderView : FLViewGroup {
    val logoView: View by bindView(2131886706)
    val mainButtonsContainer: View by bindView(2131886712)
    val avatarContainer: View by bindView(2131886713)
    val avatarImageView: ImageView by bindView(2131886714)
    val tocButton: View by bindView(2131886715)
    val searchButton: View by bindView(2131886707)
    val notificationsButton: View by bindView(2131886716)
    val findFriendsButton: View by bindView(2131886708)
    val settingsButton: View by bindView(2131886709)
    val profileLogoPlaceholder: View by bindView(2131886710)
    val profileArrowView: ImageView by bindView(2131886711)
    val creatorLogoPlaceholder: View by bindView(2131886717)
    val creatorArrowView: ImageView by bindView(2131886718)

    private val mainButtonsIconSize: Int by bindDimen(2131689837)
    private val profileButtonsIconSize: Int by bindDimen(2131689839)
    private val mainButtonsTranslationDistance: Int by bindDimen(2131689838)

    /**
     * Arrow and placeholder only appear once the eased value reaches this threshold. The arrow
     * alpha then ramps from 0 to 1 over the remaining 0.05; for example, t = 0.975 gives alpha
     * 0.5.
     */
    private val revealThreshold = 0.95f
    /**
     * In the creator direction the main buttons finish fading at progress 0.9 and are hidden
     * beyond it.
     */
    private val mainFadeLimit = 0.9f
    private val evaluator = FloatEvaluator()
    /**
     * Last applied value, reused by onLayout and setEnabled so that a relayout or re-enable
     * restores the same visual state.
     */
    private var progress = 0f
    /**
     * Left x at which the logo sits centered over each placeholder, written in onLayout and 0
     * until the first layout.
     */
    private var profileLogoX = 0
    private var creatorLogoX = 0
    /**
     * One Matrix instance shared by both arrow image views and applied on every measure pass.
     */
    private val arrowMatrix = Matrix()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // Must run first, because every bound view below resolves from the children this inflation
        // creates.
        LayoutInflater.from(context).inflate(2130903236, this)
        updateAvatar(context)
        if (!getAppConfig().EnableSuggestedFollows) {
            findFriendsButton.visibility = GONE
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are measured against the parent's own specs, and the header takes exactly the
        // spec sizes whatever its children need.
        measureChildView(logoView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(mainButtonsContainer, widthMeasureSpec, heightMeasureSpec)
        measureChildView(profileArrowView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(profileLogoPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildView(settingsButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(findFriendsButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(searchButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(creatorArrowView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(creatorLogoPlaceholder, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec)
        )
        // Runs after the arrows have been measured in this pass.
        profileArrowView.applyImageMatrix(arrowMatrix)
        creatorArrowView.applyImageMatrix(arrowMatrix)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val paddingLeft = paddingLeft
        // These locals are edge coordinates, not padding amounts; for example, width 400 with
        // right padding 16 gives 384.
        val paddingRight = width - paddingRight
        val paddingTop = paddingTop
        val paddingBottom = height - paddingBottom

        FLViewGroup.layoutLeft(logoView, paddingLeft, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        FLViewGroup.layoutRight(mainButtonsContainer, paddingRight, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)

        // The value each layoutRight call returns is subtracted from x, so the next view is placed
        // further left: arrow, placeholder, settings, find friends, then search.
        var x = paddingRight
        x -= FLViewGroup.layoutRight(profileArrowView, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        x -= FLViewGroup.layoutRight(profileLogoPlaceholder, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        x -= FLViewGroup.layoutRight(settingsButton, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        x -= FLViewGroup.layoutRight(findFriendsButton, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        FLViewGroup.layoutRight(searchButton, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        // Centers the logo over the placeholder; for example, placeholder left 300, width 48 and
        // logo width 32 give 300 + 8 = 308.
        profileLogoX = profileLogoPlaceholder.left + (profileLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        // The creator side is chained the same way from the left edge: arrow, then placeholder.
        x = paddingLeft
        x += FLViewGroup.layoutLeft(creatorArrowView, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        FLViewGroup.layoutLeft(creatorLogoPlaceholder, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        creatorLogoX = creatorLogoPlaceholder.left + (creatorLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        // Forced, because child positions and both logo targets may have changed even when
        // progress did not.
        applyProgress(progress, true)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Re-enabling is forced through applyProgress because the disabled state changes logo and
        // creator-arrow alpha in the positive range.
        if (enabled) {
            applyProgress(progress, true)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While disabled, no child receives touches and the event is reported as unhandled.
        return isEnabled && super.dispatchTouchEvent(ev)
    }

    fun setFindFriendsClickListener(onClickListener: (View) -> Unit) {
        findFriendsButton.setOnClickListener(onClickListener)
    }

    fun setSettingsClickListener(onClickListener: (View) -> Unit) {
        settingsButton.setOnClickListener(onClickListener)
    }

    fun setProfileClickListener(onClickListener: (View) -> Unit) {
        avatarContainer.setOnClickListener(onClickListener)
    }

    fun setTocClickListener(onClickListener: (View) -> Unit) {
        tocButton.setOnClickListener(onClickListener)
    }

    fun setSearchClickListener(onClickListener: (View) -> Unit) {
        searchButton.setOnClickListener(onClickListener)
    }

    fun setNotificationsClickListener(onClickListener: (View) -> Unit) {
        notificationsButton.setOnClickListener(onClickListener)
    }

    /**
     * Every logo position in each state gets the same listener, so a tap on the logo behaves alike
     * wherever it currently sits.
     */
    fun setLogoClickListener(onClickListener: (View) -> Unit) {
        logoView.setOnClickListener(onClickListener)
        profileLogoPlaceholder.setOnClickListener(onClickListener)
        profileArrowView.setOnClickListener(onClickListener)
        creatorLogoPlaceholder.setOnClickListener(onClickListener)
        creatorArrowView.setOnClickListener(onClickListener)
    }

    // Progress in [-1, 0] moves toward the profile layout, progress in [0, 1] toward the creator layout.
    private fun applyProgress(newProgress: Float, force: Boolean) {
        // Non-forced calls with an unchanged value do nothing; layout and re-enable pass force to
        // bypass this check.
        if (!force && progress == newProgress) {
            return
        }
        progress = newProgress
        // Resting state: the profile-side buttons are parked one full view width to the left, off
        // screen.
        if (progress == 0f) {
            logoView.apply {
                scaleX = 1f
                scaleY = 1f
                translationX = 0f
                alpha = 1f
            }
            mainButtonsContainer.apply {
                translationX = 0f
                alpha = 1f
                visibility = View.VISIBLE
            }
            val translateXDistance = -measuredWidth.toFloat()
            settingsButton.translationX = translateXDistance
            findFriendsButton.translationX = translateXDistance
            searchButton.translationX = translateXDistance
            profileArrowView.visibility = View.INVISIBLE
            profileLogoPlaceholder.visibility = View.INVISIBLE
            creatorArrowView.visibility = View.INVISIBLE
            creatorLogoPlaceholder.visibility = View.INVISIBLE
        } else if (progress in -1f..0f) {
            val width = measuredWidth
            val t = -progress
            // For example, an icon size of 24 and a logo width of 48 give 0.5, so at t = 1 the
            // logo is half size.
            val scale = profileButtonsIconSize / logoView.measuredWidth.toFloat()

            logoView.scaleX = evaluator.evaluate(t, 1f, scale)
            logoView.scaleY = evaluator.evaluate(t, 1f, scale)
            // At t = 1 the logo's left edge is shifted onto profileLogoX.
            logoView.translationX = evaluator.evaluate(t, 0f, profileLogoX - logoView.left)
            logoView.alpha = 1f
            // The main buttons slide right by the full width while the profile-side buttons slide
            // from -width to 0, together crossing the bar.
            mainButtonsContainer.translationX = evaluator.evaluate(t, 0f, width).toFloat()
            mainButtonsContainer.alpha = 1f
            mainButtonsContainer.visibility = View.VISIBLE
            val translationX = evaluator.evaluate(t, -width, 0f).toFloat()
            settingsButton.translationX = translationX
            findFriendsButton.translationX = translationX
            profileArrowView.translationX = translationX
            searchButton.translationX = translationX
            // For example, t = 0.97 gives alpha (0.97 - 0.95) / 0.05 = 0.4.
            if (t >= revealThreshold) {
                profileArrowView.alpha = (t - revealThreshold) / (1f - revealThreshold)
                profileArrowView.visibility = View.VISIBLE
                profileLogoPlaceholder.visibility = View.VISIBLE
            } else {
                profileArrowView.visibility = View.INVISIBLE
                profileLogoPlaceholder.visibility = View.INVISIBLE
            }
            creatorArrowView.visibility = View.INVISIBLE
            creatorLogoPlaceholder.visibility = View.INVISIBLE
        } else if (progress in 0f..1f) {
            // Mirrors the profile branch with progress used directly as the fraction, and the logo
            // heads for creatorLogoX instead.
            val scale = profileButtonsIconSize / logoView.measuredWidth.toFloat()
            logoView.scaleX = evaluator.evaluate(progress, 1f, scale)
            logoView.scaleY = evaluator.evaluate(progress, 1f, scale)
            logoView.translationX = evaluator.evaluate(progress, 0f, creatorLogoX - logoView.left)
            // Used only while disabled: the logo dims linearly, reaching 0.25 at progress 1.
            val defaultAlpha = 1f - progress * 0.75f
            logoView.alpha = if (isEnabled) 1f else defaultAlpha

            val translationX = -measuredWidth.toFloat()
            settingsButton.translationX = translationX
            findFriendsButton.translationX = translationX
            searchButton.translationX = translationX
            profileArrowView.visibility = View.INVISIBLE
            profileLogoPlaceholder.visibility = View.INVISIBLE
            if (progress >= revealThreshold) {
                // When disabled, the arrow follows the dimmed logo alpha instead of the reveal
                // ramp.
                creatorArrowView.alpha = if (isEnabled) (progress - revealThreshold) / (1f - revealThreshold) else defaultAlpha
                creatorArrowView.visibility = View.VISIBLE
                creatorLogoPlaceholder.visibility = View.VISIBLE
            } else {
                creatorArrowView.visibility = View.INVISIBLE
                creatorLogoPlaceholder.visibility = View.INVISIBLE
            }

            // t rescales 0..0.9 to 0..1; for example, progress 0.45 gives t = 0.5, so the buttons
            // sit half the translation distance left at alpha 0.5.
            if (progress <= mainFadeLimit) {
                val t = progress / mainFadeLimit
                mainButtonsContainer.translationX = evaluator.evaluate(t, 0f, -mainButtonsTranslationDistance).toFloat()
                mainButtonsContainer.alpha = 1f - t
                mainButtonsContainer.visibility = View.VISIBLE
            } else {
                mainButtonsContainer.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Public so it can be called again after the account changes. A missing account yields a null
     * name and URL, so the generated default avatar is shown.
     */
    fun updateAvatar(context: Context) {
        val flipboardAccount = FlipboardManager.instance.getUser().getAccount("flipboard")
        val avatarImageUrl = flipboardAccount?.getProfileImageUrl()
        val defaultAvatarDrawable = ItemDisplayUtil.getDefaultAvatarDrawable(context, flipboardAccount?.name, mainButtonsIconSize)
        if (avatarImageUrl != null) {
            // The remote image is circle-cropped, with the generated default shown until it loads.
            Load.with(context).circleCrop()
                    .placeholder(defaultAvatarDrawable)
                    .load(avatarImageUrl)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatarDrawable)
        }
    }

    companion object {
        @JvmStatic
        fun setProgress(view: HomeCarouselHeaderView, progress: Float) {
            view.applyProgress(progress, false)
        }
    }
}
