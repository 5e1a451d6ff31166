package flipboard.activities

/**
 * A fragment that shows one section page (the phone section screen).
 */
open class FlipboardPageFragment : FlipboardFragment()
