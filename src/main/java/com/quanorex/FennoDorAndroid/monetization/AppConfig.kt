/*
 * AppConfig holds remote monetization settings and the device's assigned test variants. The
 * Builder gathers optional values, keeps placements unique by name and purchase identifiers unique
 * by value, and adds any missing offline default placements in build(). Once built, assignTests
 * picks a value for each monetization test, writes it to SharedPreferences, and then loads the
 * given tests back into assignedTests. The last step of that load forces every test marked
 * useDefault to its defaultType, both in memory and in storage. readSavedTest then reads from
 * assignedTests, which stays empty until one of the setup methods has run.
 */
package com.quanorex.FennoDorAndroid.monetization

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.Timestamp
import com.quanorex.FennoDorAndroid.logging.LogUtility

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class AppConfig(
    val monetization: MonetizationModel = MonetizationModel(),
    val ratingsReviewsConfig: RatingsReviewConfig? = null,
    val hideTestLabels: Boolean? = null,
    val oldUsersDate: String? = null,
    val oldUserMonetizationPercentage: Int? = null,
    val newUserMonetizationPercentage: Int? = null,
    val skipSuperwall: Boolean? = null,
    val supportConfig: SupportConfig? = null,
    var remotePlacements: List<RemotePlacement> =  RemotePlacement.offlineDefaultList(),
    var purchaseIdentifiers: List<String> = listOf(),
    val kochavaGUID: String? = null
) {
    /**
     * Declared in the class body rather than the constructor, so it is left out of equals,
     * hashCode, toString and copy(); a copied config starts with an empty list.
     */
    var assignedTests = arrayListOf<RemoteTest>()

    /**
     * Every field starts null or empty, but monetization must be set before build(), because
     * build() unwraps it with !! and throws otherwise.
     */
    class Builder(
        private var monetization: MonetizationModel? = null,
        private var ratingsReviewConfig: RatingsReviewConfig? = null,
        private var hideTestLabels: Boolean? = null,
        private var oldUsersDate: String? = null,
        private var oldUserMonetizationPercentage: Int? = null,
        private var newUserMonetizationPercentage: Int? = null,
        private var skipSuperwall: Boolean? = null,
        private var remotePlacements: ArrayList<RemotePlacement> = arrayListOf(),
        private var purchaseIdentifiers: ArrayList<String> = arrayListOf(),
        private var kochavaGUID: String? = null
    ) {

        fun monetization(monetization: MonetizationModel) = apply { this.monetization = monetization }
        fun hideTestLabels(hiding: Boolean) = apply { this.hideTestLabels = hiding}
        // A null Timestamp clears the field to null. Otherwise the instant is formatted in UTC
        // with a literal Z suffix, the same pattern the Date overload uses, so both overloads give
        // matching strings.
        fun oldUsersDate(value: Timestamp?) = apply {
            val dateVal = value?.toDate()
            this.oldUsersDate =  if (dateVal != null) {
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                format.format(dateVal)
            } else null }
        fun oldUsersDate(value: Date) = apply {
            this.oldUsersDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(value)
        }
        // The string is stored as given, without checking it against the pattern the other
        // overloads produce.
        fun oldUsersDate(value: String?) = apply { this.oldUsersDate = value }
        fun oldUserMonetizationPercentage(percentage: Int) = apply { this.oldUserMonetizationPercentage = percentage }
        fun newUserMonetizationPercentage(percentage: Int) = apply { this.newUserMonetizationPercentage = percentage }
        fun skipSuperwall(value: Boolean) = apply { this.skipSuperwall = value }
        // The first placement with a given name wins: a later one with the same name is dropped,
        // not swapped in.
        fun addRemotePlacement(placement: RemotePlacement): Builder {
            // If another with the same name already exists then bail out.
            this.remotePlacements.forEach {
                if (it.name == placement.name) {
                    return this
                }
            }

            this.remotePlacements.add(placement)
            return this
        }
        // This replaces any identifiers added earlier and copies them into a new list, so adding
        // more later does not change the caller's list.
        fun purchaseIdentifiers(productIds: List<String>) = apply {
            this.purchaseIdentifiers = arrayListOf<String>().apply { addAll(productIds) }
        }

        fun addPurchaseIdentifier(productId: String): Builder = apply {
            if (!purchaseIdentifiers.contains(productId)) {
                purchaseIdentifiers.add(productId)
            }
        }

        fun kochavaGUID(value: String?) = apply {
            this.kochavaGUID = value
        }

        fun ratingsReviewConfig(config: RatingsReviewConfig)= apply { this.ratingsReviewConfig = config }
        // Only default placements whose names are missing get added, so a remote placement that
        // shares a default's name keeps its remote settings. The config gets the builder's own
        // list, not a copy.
        fun build(): AppConfig {
            if (this.oldUsersDate == null) {
                LogUtility.warning(this,"No oldUsersDate set for AppConfig. Not required, building...")
            }

            // Make sure the required default placements are added, if not already.
            RemotePlacement.offlineDefaultList().forEach { defaultPlacement ->
                val exists = remotePlacements.find { it.name == defaultPlacement.name }
                if (null == exists) {
                    remotePlacements.add(defaultPlacement)
                }
            }

            return AppConfig(
                monetization = this.monetization!!,
                ratingsReviewsConfig = this.ratingsReviewConfig,
                hideTestLabels = this.hideTestLabels,
                oldUsersDate = this.oldUsersDate,
                oldUserMonetizationPercentage = this.oldUserMonetizationPercentage,
                newUserMonetizationPercentage = this.newUserMonetizationPercentage,
                skipSuperwall = this.skipSuperwall,
                remotePlacements = this.remotePlacements,
                purchaseIdentifiers = this.purchaseIdentifiers,
                kochavaGUID = this.kochavaGUID)
        }
    }

    /**
     * Any assigned entry with the same name is replaced, and defaultType is committed to storage,
     * so a forced default beats whatever value was saved before.
     */
    private fun enforceUseDefaultOverrides(monetizationShared: SharedPreferences) {
        this.monetization.allTests().forEach { test ->
            if (test.useDefault && !test.defaultType.isEmpty()) {
                // Remove if it already exists
                assignedTests.removeIf { it.name == test.name }

                // Add new override
                val overrode = RemoteTest(test.name, test.defaultType, test.defaultType)
                val savedOverride = RemoteTest.fromSaved(overrode, test.defaultType)
                assignedTests.add(savedOverride)

                // Save override
                monetizationShared.edit().apply {
                    this.putString(test.name, test.defaultType)
                    this.commit()
                }
            }
        }
    }
        /**
         * The result falls back to defaultTest. For example, a null test gives defaultTest,
         * useDefault with an empty defaultType also gives defaultTest, and a weighted pick of ""
         * keeps defaultTest too.
         */
        private fun initSingleTest(test: LimitType?, defaultTest: String): String {
            var savedTest = defaultTest
            if (test != null) {
                if (test.useDefault) {
                    if (test.defaultType != "") {
                        savedTest = test.defaultType
                    }
                } else {
                    val newTest = test.calculateRandomWeighted()
                    if ("" != newTest) {
                        savedTest = newTest
                    }
                }
            }
            return savedTest
        }

        /**
         * Every monetization test gets a new value and its stored one is overwritten, so each call
         * re-rolls the random assignments. The read-back uses remoteTests, not the monetization
         * tests.
         */
        fun assignTests(monetizationShared: SharedPreferences, remoteTests: List<RemoteTest>){
            monetization.allTests().forEach { remoteTest ->
                // Save
                monetizationShared.edit().apply {
                    putString(remoteTest.name, initSingleTest(remoteTest, remoteTest.defaultType))
                    commit()
                }
            }

            // Read back in
            setUpTestsFromSaved(monetizationShared, remoteTests)
        }

    /**
     * Returns the first entry with this name, or null if none has been loaded yet.
     */
    fun readSavedTest(name: String): RemoteTest? {
        return assignedTests.find { it.name == name }
    }

    /**
     * Builds a multi-line summary for display or logs. A null or empty GUID is shown as "none".
     */
    fun readableString(): String {
        val tests = buildList {
            monetization.allTests().forEach { add(it.name) }
        }

        val placements = buildList {
            remotePlacements.forEach {add(it.name)}
        }

        val kochavaGUID = if (this.kochavaGUID.isNullOrEmpty()) "none" else this.kochavaGUID

        return "tests: $tests\n" +
                "oldUsersDate: $oldUsersDate • " +
                "oldMonetization% $oldUserMonetizationPercentage • " +
                "newMonetization% $newUserMonetizationPercentage \n" +
                "skipSuperwall: $skipSuperwall • hideTestLabels $hideTestLabels • ratingsReview $ratingsReviewsConfig \n" +
                "remotePlacements: $placements\n" +
                "kochavaGUID: $kochavaGUID"
    }

    /**
     * Entries are appended without clearing earlier ones, and each saved value falls back to the
     * test's defaultValue when nothing is stored.
     */
    fun setUpTestsFromSaved(monetizationShared: SharedPreferences, remoteTests: List<RemoteTest>){
        remoteTests.forEach {testWithDefault ->
            // Read in with default
            assignedTests.add(RemoteTest.fromSaved(testWithDefault, monetizationShared.getString(testWithDefault.name, testWithDefault.defaultValue) ?: testWithDefault.defaultValue))

        }

        // This runs after loading so that tests marked useDefault override any values that were
        // stored.
        enforceUseDefaultOverrides(monetizationShared)
    }

    /**
     * Stores remoteTest.value under the test's name in the "monetization_shared" preferences, then
     * replaces the in-memory entry. It does not re-apply the useDefault overrides.
     */
    fun setUpTestsFromSavedDebug(context: Context, remoteTest: RemoteTest) {
        val monetizationShared = context.getSharedPreferences(
            "monetization_shared",
            Context.MODE_PRIVATE
        )
        // commit() writes synchronously, so the stored value is in place before assignedTests is
        // changed.
        if (monetizationShared != null) {
            monetizationShared.edit().apply {
                putString(remoteTest.name, remoteTest.value)
                commit()
            }

            // Remove existing in case being used for debug
            assignedTests.removeIf { it.name == remoteTest.name }

            // Add in
            assignedTests.add(
                RemoteTest.fromSaved(remoteTest, remoteTest.value)
            )
        }
    }
}
