package com.quanorex.FennoDorAndroid.analytics

/**
 * Common list of parameter keys
 */
enum class AnalyticsParams {
    /**
     * Each key uses the cp_ prefix. Keep new entries in that form.
     */
    cp_element_homepage,
    cp_activity_type,
    cp_loading_time,
    cp_error_code,
    cp_error_localized,
    cp_error,
}
