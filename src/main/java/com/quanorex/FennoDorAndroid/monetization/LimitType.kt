/*
 * Holds one test as a named list of segments with integer weights, and picks a segment at random
 * in proportion to those weights. The Builder collects the segments, skipping repeated names, and
 * then hands a copy of its list to the new LimitType.
 */
package com.quanorex.FennoDorAndroid.monetization

import androidx.compose.runtime.internal.StabilityInferred

import kotlin.random.Random

@StabilityInferred(parameters = 0)
data class LimitType(
    var name: String = "",
    val defaultType: String = "",
    val useDefault: Boolean = false,
    val activeTypes: List<ActiveTypeModel> = emptyList()
) {
    fun calculateRandomWeighted(): String {
        if (activeTypes.isEmpty()) return ""
        // A probability of -1 on the first entry means a uniform pick
        if (activeTypes.first().prob == -1) {
            return activeTypes.random().name
        }
        var totalWeight = 0
        for (activeType in activeTypes) {
            // A missing probability counts as weight 0, so that segment can never be picked.
            val weight = activeType.prob ?: 0
            totalWeight += weight
        }

        // Random.nextInt needs a positive bound, so an empty result is returned when every weight
        // is zero or missing, or when the weights add up to nothing above zero.
        if (totalWeight <= 0) return ""

        // With weights 30 and 70 the total is 100; a draw of 45 passes the first running sum of 30
        // and stops at 100, choosing the second segment.
        val randomValue = Random.nextInt(totalWeight)
        var cumulativeSum = 0
        for (activeType in activeTypes) {
            cumulativeSum += activeType.prob ?: 0
            if (randomValue < cumulativeSum) {
                return activeType.name
            }
        }

        return activeTypes.last().name
    }

    @StabilityInferred(parameters = 0)
    class Builder(
        private var name: String = "",
        private var defaultType: String = "",
        private var useDefault: Boolean = false,
        private val segments: ArrayList<ActiveTypeModel> = arrayListOf()
    ) {
        fun name(value: String) = apply { this.name = value }
        fun defaultType(value: String) = apply { this.defaultType = value }
        fun useDefault(value: Boolean) = apply { this.useDefault = value }

        fun addSegment(name: String, probability: Int) = apply {
            // A repeated name is ignored and its first probability is kept.
            if (segments.none { it.name == name })
                segments.add(ActiveTypeModel(name = name, prob = probability))
        }

        fun build(): LimitType {
            // A copy of the builder's list is passed in, so segments added afterwards do not appear
            // in the built LimitType.
            return LimitType(name, defaultType, useDefault, segments.toList())
        }
    }
}
