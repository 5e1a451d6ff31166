/*
 * Hands the given user to FlipboardManager.onUserChanged when run.
 */
package flipboard.service

internal class UserRunnable(private val user: User) : Runnable {
    override fun run() {
        FlipboardManager.instance.onUserChanged(user)
    }
}
