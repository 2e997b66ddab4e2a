/*
 * Shares one LiveData that briefly carries a string resource id, then resets to null.
 */
package com.quanorex.FennoDorAndroid.monetization.utility

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class GlobalUiManager {
    companion object {
        @JvmField val instance = GlobalUiManager()
        fun getInstance() = instance

        fun showMessage(@StringRes stringId: Int) {
            instance.showMessage(stringId);
        }
    }

    val message: MutableLiveData<Int?> by lazy { MutableLiveData<Int?>(null) }

    private fun showMessage(@StringRes stringId: Int) {
        // Each call posts the id, waits 200 ms, then posts null. A call made within 200 ms of
        // another can have its id cleared by the earlier call's reset.
        CoroutineScope(Dispatchers.Main).launch {
            message.postValue(stringId)
            delay(200L)
            message.postValue(null)
        }
    }
}
