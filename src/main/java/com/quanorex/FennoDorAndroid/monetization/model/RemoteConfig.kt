/*
 * Holds a document id, a list of RemoteTest entries and backup endpoint settings, assembled
 * through Builder and read back via getter methods.
 */
package com.quanorex.FennoDorAndroid.monetization.model

import com.quanorex.FennoDorAndroid.monetization.RemoteTest

class RemoteConfig(
    private val documentId: String,
    private val remoteTests: List<RemoteTest>,
    private val configBackupBaseUrl: String = "https://justabackupdomain.com",
    private val configBackupToken: String? = null,
    ) {
    fun configBackupBaseUrl() = configBackupBaseUrl

    fun configBackupToken() = configBackupToken

    fun documentId() = documentId

    fun remoteTests() = remoteTests

    class Builder(
        private var documentId: String = "",
        private val remoteTests: ArrayList<RemoteTest> = RemoteTest.newArrayListForInit(),
        private var configBackupBaseUrl: String = "https://justabackupdomain.com",
        private var configBackupToken: String? = null,
    ) {
        fun documentId(documentId: String) = apply {
            this.documentId = documentId
        }
        fun remoteTest(remoteTest: RemoteTest) = apply {
            if (remoteTest.name == "isAppFree"){
            }
            if (remoteTest.name == "forceRestore"){
            }
            // Appends without a duplicate check, so adding a test with the same name twice keeps
            // both.
            this.remoteTests.add(remoteTest)
        }

        fun configBackupBaseUrl(configBackupBaseUrl: String) = apply {
            this.configBackupBaseUrl = configBackupBaseUrl
        }
        fun configBackupToken(configBackupToken: String?) = apply {
            this.configBackupToken = configBackupToken
        }

        /**
         * The builder's list is passed as is, not copied, so calling remoteTest after build also
         * changes the list that this RemoteConfig returns.
         */
        fun build() = RemoteConfig(
            documentId = documentId,
            remoteTests = remoteTests,
            configBackupBaseUrl = configBackupBaseUrl,
            configBackupToken = configBackupToken,
        )
    }
}
