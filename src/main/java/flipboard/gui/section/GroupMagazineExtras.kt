package flipboard.gui.section

/** Keys of the group magazine flows. */
object GroupMagazineHelper {
    /** The invite (as JSON) carried into the sign-up flow. */
    const val EXTRA_INVITE = "extra_invite"
}
