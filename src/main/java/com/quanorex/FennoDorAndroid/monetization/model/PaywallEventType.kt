/*
 * Kinds of paywall events: opening, closing, each transaction outcome and restore.
 */
package com.quanorex.FennoDorAndroid.monetization.model

enum class PaywallEventType {
    PAYWALL_OPEN,
    PAYWALL_CLOSE,
    TRANSACTION_START,
    TRANSACTION_FAIL,
    TRANSACTION_ABANDONED,
    TRANSACTION_COMPlETED,
    RESTORE

}
