/*
 * Stores each edited name in shared state, cut to its first 24 characters.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NameChange(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        name.value = it.take(24)
    }
}
