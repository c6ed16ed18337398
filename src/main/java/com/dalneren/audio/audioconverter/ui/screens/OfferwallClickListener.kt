/*
 * Click listener that only writes an info log line; it ignores the clicked view.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.view.View
import timber.log.Timber

private object OfferwallClickListener: View.OnClickListener {
    override fun onClick(v: View?) {
        Timber.i("MainActivity.onClick OFFERWALL")
    }
}
