/*
 * Confirms a deletion by clearing the shared confirmation flag first and then running the supplied
 * delete callback.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DeleteChannelConfirmAction(
    private val onDeleteChannel: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
        onDeleteChannel()
    }
}
