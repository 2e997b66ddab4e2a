/*
 * Decides, on each showReview call, whether to ask the user for a review, checking in turn a
 * persisted rated flag, the remote ratings config, the active placements, a pending decline and a
 * call counter that must reach a configured multiple. initInstance must run first: until it sets
 * the preferences store, every counter reads as zero or false and every write is dropped. When the
 * review path is skipped for a decline or a missed multiple, a second counter may open the Play
 * in-app review sheet on the current activity instead. Calls that qualify show either the
 * Superwall popup, which can fall back to ReviewDialog, or ReviewDialog directly.
 */
package com.quanorex.FennoDorAndroid.review

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils
import com.quanorex.FennoDorAndroid.general.utils.PaywallTracker
import com.quanorex.FennoDorAndroid.logging.LogUtility
import com.quanorex.FennoDorAndroid.monetization.RatingsReviewConfig
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import com.quanorex.FennoDorAndroid.monetization.implementations.SuperwallUtility
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import java.util.concurrent.TimeUnit

/**
 * Orchestrates the review prompt shown after feature interactions.
 * Configured via [RemoteConfigUtility.ratingsReviewsConfig] (`leaveReviewMultiple`,
 * `ratingMultiple`, `resetReviewAfterDays`, `activePlacements`, `reviewMethod`).
 *
 * Two presentation channels:
 * - **In-house `ReviewDialog`** — used when `reviewMethod != "superwall"` or when the Superwall
 *   popup falls back.
 * - **Superwall placement** (`reviewMethod == "superwall"`) — uses [SuperwallUtility] to present
 *   the review popup.
 *
 * Counter state (`reviewCounter` / `ratingCounter` / `noReviewTapDate`) persists in SharedPreferences.
 */
class ReviewManager {
    companion object {
        /**
         * One shared instance, so every caller sees the same preferences store and counters.
         */
        @JvmField val instance: ReviewManager = ReviewManager()
        fun getInstance() = instance

        private const val KEY_REVIEW_COUNTER = "review_counter"
        private const val KEY_RATING_COUNTER = "rating_counter"
        private const val KEY_NO_REVIEW_TAPPED = "no_review_tapped"
        private const val KEY_NO_REVIEW_TAP_DATE = "no_review_tap_date"

        private const val REVIEW_METHOD_SUPERWALL = "superwall"

        private const val EV_WILL_PRESENT = "ce_will_present_ask_review_popup"
        private const val EV_COUNTER_MULTIPLE = "ce_review_counter_multiple"
        private const val EV_COUNTER_NOT_MULTIPLE = "ce_review_counter_not_multiple"
        private const val EV_DID_NOT_INIT = "ce_smreview_did_not_init"
        private const val EV_RATING_SHOW = "ce_rating_show"
        private const val EV_RATING_NO_SHOW = "ce_rating_no_show"
        private const val EV_SHOWING_RATING_ALERT = "ce_showing_rating_alert"
        private const val EV_PLACEMENT_NOT_FOUND = "ce_review_placement_not_found"
        private const val EV_NOT_SHOWING_NO_REVIEW = "ce_not_showing_no_review_tapped"
        private const val EV_NOT_SHOWING_LEAVE_REVIEW = "ce_not_showing_leave_review_tapped"
        private const val EV_RESET_COUNTERS = "ce_reset_review_counters"
    }

    /**
     * Null until initInstance runs; the safe calls below make reads return their defaults and
     * writes do nothing meanwhile.
     */
    private var preferences: SharedPreferences? = null

    private var reviewCounter: Int
        get() = preferences?.getInt(KEY_REVIEW_COUNTER, 0) ?: 0
        set(value) {
            // commit writes synchronously on the calling thread, and its success result is
            // ignored; the other setters follow the same pattern.
            preferences?.edit()?.apply {
                putInt(KEY_REVIEW_COUNTER, value)
                commit()
            }
        }

    private var ratingCounter: Int
        get() = preferences?.getInt(KEY_RATING_COUNTER, 0) ?: 0
        set(value) {
            preferences?.edit()?.apply {
                putInt(KEY_RATING_COUNTER, value)
                commit()
            }
        }

    /**
     * Blocks the review prompt in showReview unless forcing; this class only ever clears it, in
     * reset and resetAll.
     */
    private var noReviewTapped: Boolean
        get() = preferences?.getBoolean(KEY_NO_REVIEW_TAPPED, false) ?: false
        set(value) {
            preferences?.edit()?.apply {
                putBoolean(KEY_NO_REVIEW_TAPPED, value)
                commit()
            }
        }

    /**
     * Time of the decline in epoch milliseconds; 0 means unset and disables the day-based reset in
     * showReview.
     */
    private var noReviewTapDate: Long
        get() = preferences?.getLong(KEY_NO_REVIEW_TAP_DATE, 0L) ?: 0L
        set(value) {
            preferences?.edit()?.apply {
                putLong(KEY_NO_REVIEW_TAP_DATE, value)
                commit()
            }
        }

    /** Whether the user has been marked as having reviewed the app. Prevents further prompting. */
    var didRateApp: Boolean
        get() = preferences?.getBoolean("DID_RATE_APP", false) ?: false
        set(value) {
            // Stored under its own literal key rather than a companion constant; resetAll and
            // reset both clear it.
            preferences?.edit()?.apply {
                putBoolean("DID_RATE_APP", value)
                commit()
            }
        }

    /**
     * Returns the raw review counter (the same value used to decide when to show the prompt).
     */
    var shouldShowRateCount: Int
        get() = reviewCounter
        set(value) {
            reviewCounter = value
        }

    /**
     * Must run before anything else here, or all persisted state stays at its defaults.
     */
    fun initInstance(context: Context) {
        preferences = context.getSharedPreferences(
            "skitracks_new.prefs",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Launches the Play Core in-app review sheet via [ReviewManagerFactory].
     *
     * When the review info request succeeds and [markReviewed] is true, [didRateApp] is set to
     * true before the flow is launched, so subsequent prompts are short-circuited.
     */
    fun requestReviewToApi(activity: Activity, markReviewed: Boolean = true) {
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        // Runs when the info request finishes, successfully or not; only a success leads to
        // launching the sheet.
        request.addOnCompleteListener { infoRequest ->
            if (infoRequest.isSuccessful) {
                // The rating path passes false, so opening the sheet there does not stop later
                // review prompts.
                if (markReviewed) {
                    didRateApp = true
                }
                val reviewInfo: ReviewInfo = infoRequest.result
                val flow: Task<Void> = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener {
                    // In-app sheet flow finished (Google doesn't disclose whether the user submitted)
                    AnalyticsUtils.getInstance().sendEventParams(
                        AnalyticsEvent.Builder()
                            .name("ce_review_dialog_showed")
                            .build()
                    )
                }
            } else {
                // The review info could not be requested; report it.
                AnalyticsUtils.getInstance().sendEventParams(
                    AnalyticsEvent.Builder()
                        .name("ce_review_dialog_error")
                        .build()
                )
            }
        }
    }

    /** Clears the "no review" tap state and the rated flag. */
    fun reset() {
        noReviewTapped = false
        noReviewTapDate = 0L
        didRateApp = false
    }

    /** Full wipe of all review state. */
    fun resetAll() {
        didRateApp = false
        reviewCounter = 0
        ratingCounter = 0
        noReviewTapped = false
        noReviewTapDate = 0L
    }

    var config: ReviewUiConfig = ReviewUiConfig()
        private set

    fun initReviewUi(newConfig: ReviewUiConfig) {
        config = newConfig
    }

    /**
     * Evaluate whether a review prompt should be shown for [placementCheckAction]. When the
     * remote config opts into Superwall presentation we hand off to [SuperwallUtility]; otherwise
     * we show the in-house [ReviewDialog].
     */
    fun showReview(
        supportFragmentManager: FragmentManager,
        forcing: Boolean = false,
        placementCheckAction: PlacementCheckAction,
        fallback: () -> Unit,
    ) {
        val placement = placementCheckAction.value

        // Once rated, every call just logs and runs fallback, even when forcing.
        if (didRateApp) {
            logEvent(EV_NOT_SHOWING_LEAVE_REVIEW)
            fallback()
            return
        }

        val reviewsConfig = RemoteConfigUtility.getInstance().ratingsReviewsConfig()
        if (reviewsConfig == null) {
            logEvent(EV_DID_NOT_INIT)
            fallback()
            return
        }

        // forcing skips the placement check, so a forced call works for placements the config does
        // not list.
        if (!forcing && placement !in reviewsConfig.activePlacements) {
            logEvent(EV_PLACEMENT_NOT_FOUND, bundleOf("cp_placement" to placement))
            fallback()
            return
        }

        // A missing value becomes -1, which turns off the time-based reset entirely.
        val resetReviewAfterDays = reviewsConfig.resetReviewAfterDays ?: -1
        if (noReviewTapDate != 0L && resetReviewAfterDays != -1) {
            // toDays truncates, so a decline 6.9 days ago counts as 6 and, with
            // resetReviewAfterDays 7, does not reset yet; at 7.0 days reset clears the decline.
            val daysSinceNotNow = TimeUnit.MILLISECONDS.toDays(
                System.currentTimeMillis() - noReviewTapDate,
            )
            if (daysSinceNotNow >= resetReviewAfterDays) {
                logEvent(
                    EV_RESET_COUNTERS,
                    bundleOf("cp_resetAfterDays" to resetReviewAfterDays),
                )
                reset()
            }
        }

        // A declined user goes down the rating path instead, and fallback still runs afterwards.
        if (!forcing && noReviewTapped) {
            logEvent(EV_NOT_SHOWING_NO_REVIEW)
            startRating(placement)
            fallback()
            return
        }

        val leaveReviewMultiple = reviewsConfig.leaveReviewMultiple ?: -1
        // The counter advances on every call reaching this point, forced or not, so forcing shifts
        // later multiples.
        val newReviewCounter = reviewCounter + 1
        reviewCounter = newReviewCounter
        // With leaveReviewMultiple 3, counts 1 and 2 fail and 3 passes; a value of 0, negative or
        // missing never passes, so only forcing reaches the prompt.
        val isMultiple = leaveReviewMultiple > 0 && newReviewCounter % leaveReviewMultiple == 0
        if (!forcing && !isMultiple) {
            logEvent(EV_COUNTER_NOT_MULTIPLE)
            startRating(placement)
            fallback()
            return
        }

        logEvent(EV_COUNTER_MULTIPLE)

        // Any other reviewMethod value, including null, uses the in-house dialog.
        if (reviewsConfig.reviewMethod == REVIEW_METHOD_SUPERWALL) {
            presentWithSuperwall(placement, supportFragmentManager)
        } else {
            presentWithInHouse(supportFragmentManager)
        }
    }

    private fun presentWithSuperwall(placement: String, supportFragmentManager: FragmentManager) {
        // The first callback marks the app rated; the second shows the in-house dialog in place of
        // the popup.
        SuperwallUtility.getInstance().presentReviewPopup(
            placement,
            {
                didRateApp = true
            },
            {
                // Fall back to the in-house dialog.
                presentWithInHouse(supportFragmentManager)
            },
        )
    }

    private fun presentWithInHouse(supportFragmentManager: FragmentManager) {
        logEvent(EV_WILL_PRESENT)
        LogUtility.log(this, "Showing review dialog here")
        ReviewDialog.showDialog(supportFragmentManager)
    }

    private fun startRating(placement: String) {
        // Fetched again because this is also reached from paths that returned before other config
        // use.
        val reviewsConfig = RemoteConfigUtility.getInstance().ratingsReviewsConfig()
        if (reviewsConfig == null) {
            logEvent(EV_DID_NOT_INIT)
            return
        }

        // Same scheme as the review counter: with ratingMultiple 5 the sheet is tried on every
        // fifth rating call, and a missing value never shows it.
        val ratingMultiple = reviewsConfig.ratingMultiple ?: -1
        val newRatingCounter = ratingCounter + 1
        ratingCounter = newRatingCounter
        if (ratingMultiple > 0 && newRatingCounter % ratingMultiple == 0) {
            logEvent(EV_RATING_SHOW)
            logEvent(
                EV_SHOWING_RATING_ALERT,
                bundleOf("cp_trigger" to placement),
            )
            // If no activity is current, nothing shows, yet the counter has already advanced, so
            // that slot is lost.
            PaywallTracker.getCurrentActivity()?.let { requestReviewToApi(it, markReviewed = false) }
        } else {
            logEvent(EV_RATING_NO_SHOW)
        }
    }

    /**
     * Attaches params only when given, so events without a bundle send just the name.
     */
    private fun logEvent(name: String, params: Bundle? = null) {
        val builder = AnalyticsEvent.Builder().name(name)
        if (params != null) builder.targetBundle(params)
        AnalyticsUtils.getInstance().sendEventParams(builder.build())
    }
}
