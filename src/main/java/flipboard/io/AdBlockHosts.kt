package flipboard.io

import flipboard.util.Log

/** Logs what the ad blocker does, while the "adblock" log is enabled. */
internal val blockLogger: Log = Log.getLog("adblock")

@Volatile
private var blockedHosts: Set<String> = emptySet()

/** The host names whose content web views get empty answers for. */
internal fun blockedHostNames(): Set<String> = blockedHosts

internal fun setBlockedHostNames(hostNames: Set<String>) {
    blockedHosts = hostNames
}
