/*
 * Shared constants for the monetization code: stored-flag key names, a backup config file name and
 * base URL, a retry count of three, remote parameter names with candidate string values, and a
 * help link.
 */
package com.quanorex.FennoDorAndroid.monetization.utility

internal object GenericConstants {

    const val testAssignedKey = "didAssign5b"
    const val newUserSeedAssigned = "newUserSeedAssigned_prefs_key"
    const val newOldSeedAssigned = "newAndOldSeedAssigned_prefs_key"

    const val oldUserSeedAssigned = "oldUserSeedAssigned_prefs_key"
    const val SHOULD_SHOW_RATE_COUNT: String = "SHOULD_SHOW_RATE_COUNT"
    const val DID_RATE_APP: String = "DID_RATE_APP"

    const val configBackupCacheFile = "fennodor_appconfig_backup.json"

    const val configBackupBaseUrl = "https://config-mirror.example"

    const val forceRestoredKey = "forceRestored"

    const val REMOTE_CONFIG_RETRIES = 3

    const val forceRestoreRemoteName = "forceRestore"
    const val paywallMethodRemoteName = "paywallMethod"
    const val isAppFreeRemoteName = "isAppFree"
    const val yesRemoteValue = "yes"
    const val inHouseRemoteValue = "inHouse"
    const val superwallRemoteValue = "superwall"

    /**
     * The query is already percent-encoded (%3D is '='), so the link should be opened as it is,
     * not encoded again.
     */
    const val subInfoLink = "https://support.google.com/googleplay/answer/7018481?hl=en&co=GENIE.Platform%3DAndroid"
}
