package com.quanorex.FennoDorAndroid.monetization.interfaces

import com.quanorex.FennoDorAndroid.model.UserProStatus
import com.quanorex.FennoDorAndroid.model.initstatus.BaseStatus

/**
 * Reports the steps of the library's init back to its owner.
 */
interface InitCallbackInterface {
    fun remoteConfigDone(newStatus: BaseStatus)
    fun monetizationDone(success: Boolean)
    fun onSubscriptionUpdate(newProStatus: UserProStatus)
}
