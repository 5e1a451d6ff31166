/*
 * Relays user notifications onto FlipboardManager's sections-and-account bus by mapping section
 * changes and account additions and removals to the bus's own message types. It is a stateless
 * singleton, so one instance can serve every user it is registered with.
 */
package flipboard.service

import flipboard.toolbox.Observer

internal object UserObserver : Observer<User, User.Message, Any> {
    override fun notify(source: User?, message: User.Message?, extra: Any?) {
        // A null message and any message not listed here are dropped. For account changes, extra is
        // passed unchanged as the bus payload.
        if (message != null) when (message) {
            // Section changes carry no payload, so the bus gets null whatever extra holds.
            User.Message.SECTIONS_CHANGED -> FlipboardManager.instance.sectionsAndAccountBus.notifyObservers(FlipboardManager.SectionsAndAccountMessage.SECTIONS_CHANGED, null)
            User.Message.ACCOUNT_ADDED -> {
                FlipboardManager.logger.debug("ACCOUNT_ADDED received in FlipboardManager %s", extra)
                FlipboardManager.instance.sectionsAndAccountBus.notifyObservers(FlipboardManager.SectionsAndAccountMessage.ADD_ACCOUNT, extra)
            }
            User.Message.ACCOUNT_REMOVED -> {
                FlipboardManager.logger.debug("ACCOUNT_REMOVED received in FlipboardManager %s", extra)
                FlipboardManager.instance.sectionsAndAccountBus.notifyObservers(FlipboardManager.SectionsAndAccountMessage.REMOVE_ACCOUNT, extra)
            }
            else -> {}
        }
    }
}
