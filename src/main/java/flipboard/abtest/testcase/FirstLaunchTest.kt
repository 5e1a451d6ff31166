/*
 * Decides which first-launch sign-in options to show by placing the experiment seed into one of
 * several numbered buckets for experiment 287. Each enum constant carries a bucket range, the
 * group id reported to Experiments, flags for the Google, Facebook and Twitter sign-in buttons,
 * and a flag for skipping the buttons page. Every public getter calls selectTestGroup afresh, so
 * each call recomputes the group from the seed and registers it with Experiments again before
 * reading one flag. When no group applies, the getters fall back to showing all three sign-in
 * options and not skipping the page.
 */
package flipboard.abtest.testcase

import flipboard.abtest.Experiments
import flipboard.abtest.PseudoRandom
import flipboard.app.FlipboardApplicationHelper
import flipboard.service.FlipboardManager

class FirstLaunchTest private constructor() {

    /**
     * The listed ranges cover 1 to 50 and 81 to 100 and leave 51 to 80 unassigned. Both control
     * groups show all three sign-in options, and only HIDE_ALL_SSOS_AND_SKIP_BUTTONS sets
     * skipButtonsPage.
     */
    private enum class TestGroup(val lowerBound: Int, val upperBound: Int,
                                 val groupId: Int, val showGoogleSso: Boolean,
                                 val showFacebookSso: Boolean,
                                 val showTwitterSso: Boolean,
                                 val skipButtonsPage: Boolean) {
        SHOW_GOOGLE_AND_FACEBOOK_SSO_ONLY(1, 10, 1, true, true, false, false),
        SHOW_GOOGLE_SSO_ONLY(11, 20, 2, true, false, false, false),
        SHOW_FACEBOOK_SSO_ONLY(21, 30, 3, false, true, false, false),
        HIDE_ALL_SSOS(31, 40, 4, false, false, false, false),
        HIDE_ALL_SSOS_AND_SKIP_BUTTONS(41, 50, 5, false, false, false, true),
        CONTROL_1(81, 90, 6, true, true, true, false),
        CONTROL_2(91, 100, 7, true, true, true, false)
    }

    init {
        INSTANCE = this
    }

    companion object {
        @JvmField
        var INSTANCE: FirstLaunchTest? = null

        /**
         * Loading the companion constructs one instance, and that instance's init block stores it
         * in INSTANCE.
         */
        init {
            FirstLaunchTest()
        }

        // The test only runs on phones; elsewhere no group is selected
        private fun selectTestGroup(): TestGroup? {
            if (FlipboardApplicationHelper.isPhone) {
                val random = FlipboardManager.getExperimentSeed()
                // Groups are tried in declaration order. The first one whose bounds
                // PseudoRandom.isInRange accepts for the seed wins, and its groupId is recorded as
                // the string group for experiment "287".
                for (group in TestGroup.values()) {
                    if (PseudoRandom.isInRange(287, random, 100, group.lowerBound, group.upperBound)) {
                        Experiments.setGroup("287", group.groupId.toString())
                        return group
                    }
                }
            }
            return null
        }

        @JvmStatic
        val showGoogleSso: Boolean
            get() {
                val group = selectTestGroup()
                return if (group == null) true else group.showGoogleSso
            }

        @JvmStatic
        val showFacebookSso: Boolean
            get() {
                val group = selectTestGroup()
                return if (group == null) true else group.showFacebookSso
            }

        @JvmStatic
        val showTwitterSso: Boolean
            get() {
                val group = selectTestGroup()
                return if (group == null) true else group.showTwitterSso
            }

        @JvmStatic
        fun shouldSkipButtonsPage(): Boolean {
            val group = selectTestGroup()
            // Unlike the sign-in flags, the default here is false, so outside the test the buttons
            // page is not skipped.
            return if (group == null) false else group.skipButtonsPage
        }
    }
}
