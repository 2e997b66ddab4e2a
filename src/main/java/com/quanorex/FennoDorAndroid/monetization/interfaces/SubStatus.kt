/*
 * Subscription states, where `UNKNOWN` stays separate from a known `INACTIVE` status.
 */
package com.quanorex.FennoDorAndroid.monetization.interfaces

enum class SubStatus {
    UNKNOWN,
    ACTIVE,
    INACTIVE
}
