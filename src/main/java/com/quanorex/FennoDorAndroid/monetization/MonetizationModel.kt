package com.quanorex.FennoDorAndroid.monetization

import androidx.compose.runtime.internal.StabilityInferred

import com.google.firebase.firestore.PropertyName

@StabilityInferred(parameters = 0)
data class MonetizationModel(
    @get:PropertyName("isAppFree")
    val isAppFree: LimitType? = null,
    val paywallMethod: LimitType? = null,
    val additionalTests: List<LimitType> = emptyList()
) {
    /**
     * The two fixed tests always come first, named after their field whatever name was stored. A
     * missing one is left out.
     */
    fun allTests(): List<LimitType> = listOfNotNull(
        isAppFree?.copy(name = "isAppFree"),
        paywallMethod?.copy(name = "paywallMethod")
    ) + additionalTests

    @StabilityInferred(parameters = 0)
    class Builder(
        private var isAppFree: LimitType? = null,
        private var paywallMethod: LimitType? = null,
        private val additionalTests: ArrayList<LimitType> = arrayListOf()
    ) {
        fun isAppFree(test: LimitType) = apply { this.isAppFree = test }
        fun paywallMethod(test: LimitType) = apply { this.paywallMethod = test }

        fun addAdditionalTest(test: LimitType) = apply {
            if (additionalTests.none { it.name == test.name } &&
                test.name != "isAppFree" && test.name != "paywallMethod")
                additionalTests.add(test)
        }

        fun build(): MonetizationModel {
            // A copy of the builder's list is passed in, so tests added later leave this model
            // unchanged.
            return MonetizationModel(isAppFree, paywallMethod, additionalTests.toList())
        }
    }
}
