package flipboard.activities

/**
 * The pages of the log-in and sign-up flow, in the order of the ViewFlipper's children.
 */
enum class AccountLoginPage(val usageName: String) {
    BUTTONS("buttons"),
    EMAIL_INPUT("email_input"),
    DETAILS_INPUT("details_input");

    val index: Int
        get() = ordinal
}
