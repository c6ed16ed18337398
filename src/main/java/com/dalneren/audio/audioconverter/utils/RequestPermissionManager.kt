/*
 * Counts permission denials per key in a private SharedPreferences file, so callers can stop
 * asking once the user has declined twice. alreadyAskedPermission becomes true only after
 * increaseDenial has been called twice for the same key.
 */
package com.dalneren.audio.audioconverter.utils

import android.content.Context
import android.content.SharedPreferences
import timber.log.Timber

class RequestPermissionManager(context: Context) {

    companion object {
        const val DENIED_REQUEST_AUDIO_COUNT_KEY = "denied_request_audio_count_key"
        private const val PERMISSION_PREF_KEY = "permission_preferences"
    }

    private var permissionPreferences: SharedPreferences = context.getSharedPreferences(PERMISSION_PREF_KEY, Context.MODE_PRIVATE)

    fun increaseDenial(key: String) {
        val editor = permissionPreferences.edit()
        val defaultValue = 0
        //defaultValue is returned while the key has not been stored yet
        val denialCount = permissionPreferences.getInt(key, defaultValue)
        Timber.i("CONTAGEM ATUAL ($key) = $denialCount")
        // apply updates the in-memory value at once and writes to disk later, so the next getInt
        // already sees the new count.
        editor.putInt(key, denialCount + 1)
        editor.apply()
    }

    fun alreadyAskedPermission(key: String) : Boolean {
        val numberOfDenials = permissionPreferences.getInt(key, 0)
        // The threshold is two denials: counts 0 and 1 return false.
        val alreadyDeniedTwice = numberOfDenials >= 2
        return alreadyDeniedTwice
    }

}
