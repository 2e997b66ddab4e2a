package com.quanorex.FennoDorAndroid.monetization

/**
 * Host-app opt-ins for the support pages.
 *
 * - [zendeskEnabled]: whether Zendesk support is enabled; null when not set.
 * - [zendeskAppName]: the Zendesk app name; null when not set.
 */
data class SupportConfig(
    val zendeskAppName: String? = null,
    val zendeskEnabled: Boolean? = null,
)
