package com.quanorex.FennoDorAndroid.monetization

/**
 * Ratings and review settings. Every field except [activePlacements] is nullable.
 */
data class RatingsReviewConfig(
    val reviewMethod: String? = null,
    val leaveReviewMultiple: Int? = null,
    val ratingMultiple: Int? = null,
    val activePlacements: List<String> = emptyList(),
    val resetReviewAfterDays: Int? = null,
)
