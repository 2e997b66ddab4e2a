/*
 * Holds the app's remote monetization config and turns it into per-user decisions. initConfig
 * reads an AppConfig document from Firestore, falls back first to a backup source and then to a
 * local cache, and then assigns or restores A/B tests and old/new user seeds in the
 * "monetization_shared" preferences before reporting a status through the callback. The query
 * methods read the shared config and seeds, for example isUsingSuperwall, shouldMonetizeUser and
 * the debug snapshot. Until initConfig has run, these methods see a default AppConfig and seeds of
 * 0.
 */
package com.quanorex.FennoDorAndroid.monetization

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.Firebase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.firestore
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils
import com.quanorex.FennoDorAndroid.logging.LogUtility
import com.quanorex.FennoDorAndroid.model.initstatus.BaseStatus
import com.quanorex.FennoDorAndroid.monetization.interfaces.InitCallbackInterface
import com.quanorex.FennoDorAndroid.monetization.model.RemoteConfig
import com.quanorex.FennoDorAndroid.monetization.utility.GenericConstants

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

class RemoteConfigUtility {

    companion object {
        /**
         * Mutable and exposed as a JVM field, so callers can swap the shared object; getInstance
         * returns whichever object is current.
         */
        @JvmField var instance = RemoteConfigUtility()
        fun getInstance() = instance
    }

    /**
     * Once assigned, the seeds lie in 1..100 and stay stable across launches through preferences.
     * They stay 0 until assignOldAndNewUserSeeds runs.
     */
    private var newUserSeed = 0
    private var oldUserSeed = 0

    /**
     * Raw document map taken from the backup source or the cache when Firestore did not supply the
     * config; rawConfigData uses it only when the Firestore snapshot has no data.
     */
    private var fallbackDocData: Map<String, Any?>? = null
    val kochavaGuid: String?
        get() = config.kochavaGUID

    /**
     * Replaced only when a source decodes successfully, so a total failure leaves the default
     * AppConfig in place.
     */
    var config = AppConfig()
        private set
    /**
     * Tests from the last initConfig call; resetForTesting and the debug snapshot rely on them.
     */
    private var storedRemoteTests: List<RemoteTest>? = null
    var originalConfigDoc: DocumentSnapshot? = null
        private set

    private var applicationContext: Context? = null
    /**
     * Records which source the config came from; it stays none when every source fails.
     */
    private var configSource = ConfigSource.none

    suspend fun createRemoteConfig(remoteConfig: AppConfig, id: String) {
        try {
            Firebase.firestore.collection("AppConfig").document(id).get().await().exists()
            // set replaces any existing document at id. Failures are logged and swallowed, so the
            // caller cannot tell whether the write happened.
            Firebase.firestore.collection("AppConfig").document(id).set(remoteConfig).await()
        } catch (e: Exception) {
            LogUtility.error(this, "Error while creating NEW remoteConfig id:$id!!")
            e.printStackTrace()
        }
    }

    /**
     * This method does NOT check if the remote config doc exists.
     * Will overwrite if already exists.
     */
    suspend fun duplicateRemoteConfig(oldId: String, newId: String) {
        try {
            val oldRaw = Firebase.firestore.collection("AppConfig").document(oldId).get().await()
            LogUtility.log(this, "Read oldConfig doc -> ${oldRaw?.data}")
            // toObject yields null for a missing document, which skips the early return and
            // reaches the error log below, as an exception does.
            oldRaw.toObject(AppConfig::class.java)?.let {
                LogUtility.log(this, "RemoteConfig ${oldId} will be duplicated to ${newId}")
                createRemoteConfig(it, newId)
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LogUtility.error(this, "Error while duplicating remoteConfig $oldId to $newId")
    }

    //may return null
    val oldUsersInstallDate: Date?
        get() {
            // Null when the field is unset or when none of the parseIsoDate patterns match.
            val oldUsersDate = config.oldUsersDate ?: return null
            return parseIsoDate(oldUsersDate)
        }

    fun hasOldUsersDate(): Boolean {
        return config.oldUsersDate != null
    }

    suspend fun initConfig(context: Context, remoteConfig: RemoteConfig, initCallbackInterface: InitCallbackInterface) {
        applicationContext = context.applicationContext
        this.storedRemoteTests = remoteConfig.remoteTests()
        val docId = remoteConfig.documentId()
        val backup = ConfigBackupSource(
            remoteConfig.configBackupBaseUrl(),
            remoteConfig.configBackupToken()
        )
        // Read Firestore up to 3 times; only a failed read is retried.
        var remoteConfigOk = false
        var lastError: String? = null
        var attempt = 0
        // Only a thrown read loops again. A read that returns, even for a missing or undecodable
        // document, breaks out at once, and attempts are logged counting from 0.
        while (attempt < GenericConstants.REMOTE_CONFIG_RETRIES) {
            try {
                val newData = Firebase.firestore.collection("AppConfig")
                    .document(docId)
                    .get()
                    .await()
                // Stored even for a missing document, so the debug snapshot's documentRead
                // reflects exists() on this snapshot.
                originalConfigDoc = newData
                LogUtility.log(this, "Read config doc -> ${newData.data}")
                val decoded = if (newData.exists()) newData.toObject(AppConfig::class.java) else null
                if (decoded != null) {
                    config = decoded
                    configSource = ConfigSource.firestore
                    remoteConfigOk = true
                    LogUtility.log(this, "Read config data -> ${config.readableString()}")
                    LogUtility.log(this, "Remote config OK (Attempt $attempt)")
                    // Caches the raw Firestore data as JSON so a later start can rebuild the
                    // config through loadCache when Firestore is unreachable.
                    newData.data?.let { backup.saveCache(context, docId, ConfigBackupSource.firestoreDataToJson(it)) }
                    lastError = null
                } else {
                    // Separates an absent document from one whose fields failed to map onto
                    // AppConfig; this text becomes the error status if no fallback succeeds.
                    lastError = if (newData.exists()) "config_decode_failed" else "config_doc_missing"
                    LogUtility.error(this, "Remote config unusable ($lastError) for doc $docId")
                }
                break
            } catch (e: Exception) {
                LogUtility.error(this, "Error while reading remote config (Attempt $attempt)")
                e.printStackTrace()
                // The message may be null; in that case the status falls back to
                // "config_unavailable".
                lastError = e.message
                // Short pause after a failed read.
                delay(500)
            }
            attempt++
        }

        if (!remoteConfigOk) {
            // Fallback order is the remote backup first, then the on-device cache, which is read
            // only when the backup returns nothing.
            val fromCloudflare = backup.fetchFromCloudflare(docId)
            if (fromCloudflare != null) {
                config = fromCloudflare.config
                fallbackDocData = fromCloudflare.data
                configSource = ConfigSource.cloudflare
                remoteConfigOk = true
                // Saves the backup response so that a later offline start can still restore it
                // from the cache.
                backup.saveCache(context, docId, fromCloudflare.raw)
            } else {
                backup.loadCache(context, docId)?.let { fromCache ->
                    config = fromCache.config
                    fallbackDocData = fromCache.data
                    configSource = ConfigSource.cache
                    remoteConfigOk = true
                }
            }
            if (remoteConfigOk) {
                LogUtility.log(this, "Config recovered from $configSource -> ${config.readableString()}")
            } else {
                LogUtility.error(this, "Config unavailable from Firestore, Cloudflare and cache")
            }
        }

        LogUtility.log(this, "Config -> $config")
        val prefs = context.getSharedPreferences("monetization_shared", Context.MODE_PRIVATE)

        // Once the flag exists, earlier assignments are restored instead of drawn again, so a user
        // keeps the same variants across launches. This branch runs even when no config was found,
        // and then works on the default AppConfig.
        if (prefs.contains("didAssign5b")) {
            config.setUpTestsFromSaved(prefs, remoteConfig.remoteTests())
            AnalyticsUtils.getInstance().sendEventParams(
                AnalyticsEvent.Builder().name("ce_getting_saved_option").build()
            )
        } else {
            config.assignTests(prefs, remoteConfig.remoteTests())
            // apply writes asynchronously, so the flag may reach disk slightly after this method
            // returns.
            prefs.edit().putBoolean("didAssign5b", true).apply()
            AnalyticsUtils.getInstance().sendEventParams(
                AnalyticsEvent.Builder().name("ce_assigned_ok").build()
            )
        }

        // assignment seeds so we decide whether to apply monetization
        assignOldAndNewUserSeeds(prefs)

        // init result callback
        val status = if (!remoteConfigOk) {
            // Error is reported only when Firestore, the backup and the cache all failed; a
            // recovered config counts as Done.
            BaseStatus.Error(lastError ?: "config_unavailable")
        } else {
            BaseStatus.Done()
        }
        initCallbackInterface.remoteConfigDone(status)
    }

    fun isUsingSuperwall(): Boolean {
        // Precedence runs as follows: skipSuperwall set to true wins, then a missing paywallMethod
        // means true, then the saved test value decides. Only "inHouse" yields false; "superwall",
        // any other value or no saved test yields true.
        if (config.skipSuperwall == true) return false
        if (config.monetization.paywallMethod == null) return true // if paywall method is missing assume old sw user
        val test = readRemoteTestValue(RemoteTest.paywallMethod())
        val value = test?.value
        if (value == "superwall") return true
        if (value == "inHouse") return false
        return true
    }

    fun monetizationDebugSnapshot(context: Context): MonetizationDebugSnapshot {
        val prefs = context.getSharedPreferences("monetization_shared", Context.MODE_PRIVATE)
        // Debug view that merges the tests declared in the config with the tests registered by the
        // host, matched by name.
        val declaredTests = config.monetization.allTests()
        val serverTests = storedRemoteTests ?: emptyList()
        // declared names first, then server-only names, in insertion order
        val allNames = LinkedHashSet<String>()
        for (declared in declaredTests) allNames.add(declared.name)
        for (server in serverTests) allNames.add(server.name)
        val typedTests = allNames.map { name ->
            val declared = declaredTests.firstOrNull { it.name == name }
            // Reports where a test's value lives. For example, "isAppFree" with a non-null config
            // field maps to "monetization.isAppFree", and a name known only from the host tests
            // maps to "host only".
            val sink = when {
                name == "isAppFree" && config.monetization.isAppFree != null -> "monetization.isAppFree"
                name == "paywallMethod" && config.monetization.paywallMethod != null -> "monetization.paywallMethod"
                declared != null -> "monetization.additionalTests"
                else -> "host only"
            }

            // defaultValue uses the declared defaultType when it is non-empty, otherwise the host
            // default, otherwise an empty string.
            MonetizationTestSnapshot(
                name = name,
                source = sink,
                declaredRemote = declared != null,
                registeredByHost = serverTests.any { it.name == name },
                assignedValue = config.readSavedTest(name)?.value,
                persistedValue = prefs.getString(name, null),
                defaultValue = declared?.defaultType?.takeIf { it.isNotEmpty() }
                    ?: serverTests.firstOrNull { it.name == name }?.defaultValue ?: "",
                remoteDefaultType = declared?.defaultType,
                useDefault = declared?.useDefault ?: false,
                variants = declared?.activeTypes.orEmpty(),
            )
        }
        val usersDateString = config.oldUsersDate
        // The date is parsed in UTC but its year is read in the device's default zone, so midnight
        // UTC on the first of January can report the previous year west of UTC.
        val oldUserYear = usersDateString?.let { parseIsoDate(it) }?.let {
            Calendar.getInstance().apply { time = it }.get(Calendar.YEAR)
        }
        return MonetizationDebugSnapshot(
            oldUsersDateRaw = usersDateString,
            oldUsersDateYear = oldUserYear,
            documentId = originalConfigDoc?.id,
            documentRead = originalConfigDoc?.exists() == true,
            configSource = configSource.name,
            tests = typedTests,
            assignmentPersisted = prefs.contains("didAssign5b"),
            assignmentKey = "didAssign5b",
            oldUserSeed = oldUserSeed,
            newUserSeed = newUserSeed,
            oldUserMonetizationPercentage = config.oldUserMonetizationPercentage,
            newUserMonetizationPercentage = config.newUserMonetizationPercentage,
            skipSuperwall = config.skipSuperwall,
            usingSuperwall = isUsingSuperwall(),
        )
    }

    fun ratingsReviewsConfig(): RatingsReviewConfig? = config.ratingsReviewsConfig

    fun rawConfigData(): Map<String, Any?>? {
        // Prefers the Firestore snapshot; a missing document has null data, so the backup or cache
        // map is returned instead.
        return originalConfigDoc?.data ?: fallbackDocData
    }

    //here we read any available test!
    fun readRemoteTestValue(remoteTest: RemoteTest): RemoteTest? {
        // Looks up only tests already assigned or restored into config; the result is null for a
        // name that was never assigned.
        return config.readSavedTest(remoteTest.name)
    }

    /**
     * Returns silently if initConfig never stored a context and tests. Unlike the first
     * assignment, it draws the seeds again unconditionally.
     */
    fun resetForTesting() {
        val context = applicationContext ?: return
        val tests = storedRemoteTests ?: return
        val prefs = context.getSharedPreferences("monetization_shared", Context.MODE_PRIVATE)
        config.assignedTests.clear()
        config.assignTests(prefs, tests)
        // commit writes synchronously, so the flags are on disk before the method returns.
        prefs.edit().putBoolean("didAssign5b", true).commit()
        oldUserSeed = randomSeed()
        newUserSeed = randomSeed()
        prefs.edit()
            .putInt("oldUserSeedAssigned_prefs_key", oldUserSeed)
            .putInt("newUserSeedAssigned_prefs_key", newUserSeed)
            .putBoolean("newAndOldSeedAssigned_prefs_key", true)
            .commit()
    }

    /**
     * Debug reset after the prefs were wiped: with an application the config doc is read again and
     * tests and seeds are assigned anew; without one the tests are reassigned from the stored ones.
     */
    suspend fun debugReset(application: Application? = null) {
        // Without an application there is nothing to re-read from, so only the local reassignment
        // runs.
        if (application == null) return resetForTesting()
        config.assignedTests.clear()
        // SmFlowManager.instance serves as the init callback and receives the new status.
        initConfig(application, SmFlowManager.instance.remoteConfigBuilder.build(), SmFlowManager.instance)
    }

    /**
     * Returns -1 when there is no ratings config or the multiple is unset.
     */
    fun reviewMultipleOn(): Int = config.ratingsReviewsConfig?.leaveReviewMultiple ?: -1

    private fun parseIsoDate(value: String): Date? {
        // Patterns are tried in order and all are read as UTC. A parse failure throws, is ignored,
        // and the next pattern is tried; for example, "2023-05-01" fails the first three and
        // matches the last.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        )
        for (pattern in patterns) {
            try {
                val formatter = SimpleDateFormat(pattern, Locale.US)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                return formatter.parse(value) ?: continue
            } catch (e: Exception) {
            }
        }
        return null
    }

    private fun randomSeed(): Int {
        // Inclusive range, so each value from 1 to 100 is possible.
        return (1..100).random()
    }

    fun assignOldAndNewUserSeeds(monetizationShared: SharedPreferences) {
        // The presence of this key, not the stored values, decides whether seeds are drawn or read
        // back.
        val newAndOldSeedAssigned = monetizationShared.contains("newAndOldSeedAssigned_prefs_key")
        if (!newAndOldSeedAssigned) {
            oldUserSeed = randomSeed()
            newUserSeed = randomSeed()
            monetizationShared.edit().apply {
                putInt("oldUserSeedAssigned_prefs_key", oldUserSeed)
                putInt("newUserSeedAssigned_prefs_key", newUserSeed)
                putBoolean("newAndOldSeedAssigned_prefs_key", true)
                commit()
            }
        } else {
            //just read what the seeds are
            oldUserSeed = monetizationShared.getInt("oldUserSeedAssigned_prefs_key", 0)
            // Missing or non-positive stored seeds are clamped to 1, the lowest value randomSeed
            // produces.
            if (oldUserSeed <= 0) oldUserSeed = 1
            newUserSeed = monetizationShared.getInt("newUserSeedAssigned_prefs_key", 0)
            if (newUserSeed <= 0) newUserSeed = 1
        }
    }

    /**
     * A user is monetized when the seed is at or below the percentage. With 30, a seed of 25 gives
     * true and a seed of 31 gives false; 0 excludes every assigned seed, 100 includes them all,
     * and a null percentage always gives true.
     */
    fun shouldMonetizeUser(oldUser: Boolean): Boolean {
        if (oldUser) {
            val oldUserMonetPercentage = config.oldUserMonetizationPercentage ?: return true
            if (oldUserSeed <= oldUserMonetPercentage) {
                return true
            } else
                return false
        } else {
            val newUserMonetPercentage = config.newUserMonetizationPercentage ?: return true
            if (newUserSeed <= newUserMonetPercentage) {
                return true
            } else
                return false
        }
    }

    /**
     * Only a positive multiple enables reviews; a null config and the -1 default both give false.
     */
    fun shouldShowReview(): Boolean = (config.ratingsReviewsConfig?.leaveReviewMultiple ?: -1) > 0

}
