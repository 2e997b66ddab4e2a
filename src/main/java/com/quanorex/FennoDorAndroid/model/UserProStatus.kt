/*
 * Wraps the reason a user counts as pro; the default None means not pro, while any other reason
 * means pro.
 */
package com.quanorex.FennoDorAndroid.model

import com.quanorex.FennoDorAndroid.model.initstatus.ProReason

data class UserProStatus(private val proReason: ProReason = ProReason.None()) {
    companion object {
        fun fromProStatus(reason: ProReason): UserProStatus {
            return UserProStatus(reason)
        }
    }

    fun proReason(): ProReason {
        return proReason
    }

    fun userIsPro(): Boolean {
        return proReason !is ProReason.None
    }
}
