package flipboard.util

import flipboard.service.FlipboardManager
import flipboard.toolbox.AppStateHelper

/**
 * Onboarding progress (1: splash for existing users, 2: locked new-user flow, 3: done; 0: none)
 * and the number of sessions (times the app came to the foreground), kept in the app's preferences.
 */
object OnboardingTracker {
    private const val STATE = "onboarding_state"
    private const val SESSIONS = "onboarding_session_count"
    private val prefs get() = FlipboardManager.instance.getSharedPrefs()

    init {
        AppStateHelper.events.filter { it == AppStateHelper.Message.FOREGROUNDED }
                .subscribe { prefs.edit().putInt(SESSIONS, getSessionCount() + 1).apply() }
    }

    fun getState(): Int = prefs.getInt(STATE, 0)

    /** Reaching state 3 ends the first launch. */
    fun setState(state: Int) {
        prefs.edit().putInt(STATE, state).apply()
        if (state == 3) {
            FlipboardManager.instance.completeFirstLaunch()
        }
    }

    fun getSessionCount(): Int = prefs.getInt(SESSIONS, 0)
}
