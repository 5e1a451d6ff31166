package flipboard.util

/**
 * What the sign-up told about the new user, for building the user's first table of contents.
 */
object TOCBuilder {
    var isExistingUser: Boolean = false
    var signInMethod: String? = null
}
