/*
 * A function object that writes each new search text straight into the shared searchQuery state.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableState

internal class SearchQueryChange(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        searchQuery.value = value
    }
}
