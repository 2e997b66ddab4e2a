package com.quanorex.FennoDorAndroid.splash.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.quanorex.FennoDorAndroid.R

/**
 * Tells the user there is no internet connection. Only Retry closes it, and then runs [onRetry].
 * A dialog the fragment manager recreates, e.g. on rotation, takes the onRetry of the last one made.
 */
class NoConnectionDialog(private val onRetry: () -> Unit = madeOnRetry) : DialogFragment() {
    init {
        madeOnRetry = onRetry
    }

    companion object {
        private var madeOnRetry: () -> Unit = {}
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.no_connection_title)
            .setMessage(R.string.no_connection_message)
            .setPositiveButton(R.string.retry) { _, _ -> onRetry() }
            .create()
    }
}
