/*
 * Closes the search field and then resets the query to an empty string each time it is invoked.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSearchAction(
    private val openSearchQuery: MutableState<Boolean>,
    private val searchQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        openSearchQuery.value = false
        searchQuery.value = ""
    }
}
