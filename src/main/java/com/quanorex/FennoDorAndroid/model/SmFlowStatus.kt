/*
 * Tracks the remote config and monetization startup steps as a pair of BaseStatus values, both
 * starting as Loading, and answers whether either step is still loading or has failed.
 */
package com.quanorex.FennoDorAndroid.model

import com.quanorex.FennoDorAndroid.model.initstatus.BaseStatus

data class SmFlowStatus(
    val remoteConfigStatus: BaseStatus = BaseStatus.Loading(),
    val monetizationStatus: BaseStatus = BaseStatus.Loading()
) {

    companion object {
        fun loading(): SmFlowStatus {
            return SmFlowStatus()
        }

        @Suppress("unused")
        fun networkError(): SmFlowStatus {
            return SmFlowStatus(BaseStatus.NetworkError(), BaseStatus.NetworkError())
        }
    }


    /**
     * NetworkError extends Error, so a network failure in either step counts here.
     */
    fun hasErrors(): Boolean {
        return remoteConfigStatus is BaseStatus.Error || monetizationStatus is BaseStatus.Error
    }

    fun isLoading(): Boolean {
        return remoteConfigStatus is BaseStatus.Loading || monetizationStatus is BaseStatus.Loading
    }

    /**
     * True only when both steps failed with a network error.
     */
    @Suppress("unused")
    fun isNetworkError(): Boolean {
        return (remoteConfigStatus is BaseStatus.NetworkError && monetizationStatus is BaseStatus.NetworkError)
    }
}
