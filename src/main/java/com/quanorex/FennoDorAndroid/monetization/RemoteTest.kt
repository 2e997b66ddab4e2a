package com.quanorex.FennoDorAndroid.monetization

/**
 * Generic remote test model: a named string value with its default.
 */
data class RemoteTest(
    val name: String,
    val value: String,
    val defaultValue: String
) {
    /**
     * Each fallback sets its value equal to its default. newArrayListForInit repeats the same
     * literals as appIsFree, forceRestore and paywallMethod, so a changed default must be edited
     * in both places. fromSaved replaces only the value and always keeps the original default.
     */
    companion object {
        /** Fallback for the isAppFree key. */
        fun appIsFree(): RemoteTest = RemoteTest("isAppFree", "no", "no")

        /** Fallback for the forceRestore key. */
        fun forceRestore(): RemoteTest = RemoteTest("forceRestore", "no", "no")

        /** Default list of tests used for initialisation. */
        fun newArrayListForInit(): ArrayList<RemoteTest> = arrayListOf(
            RemoteTest("isAppFree", "no", "no"),
            RemoteTest("forceRestore", "no", "no"),
            RemoteTest("paywallMethod", "superwall", "superwall")
        )

        /** Which paywall flow the host app should run. */
        fun paywallMethod(): RemoteTest = RemoteTest("paywallMethod", "superwall", "superwall")

        /** Creates a RemoteTest with both value and default set to the same string. */
        fun newTest(name: String, defaultValue: String): RemoteTest =
            RemoteTest(name = name, value = defaultValue, defaultValue = defaultValue)

        /**
         * Restores a test from a saved value string, keeping the [test]'s default.
         */
        fun fromSaved(test: RemoteTest, savedValue: String): RemoteTest =
            RemoteTest(name = test.name, value = savedValue, defaultValue = test.defaultValue)
    }
}
