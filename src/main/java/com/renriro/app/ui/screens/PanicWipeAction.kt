/*
 * Runs the supplied panic callback first, then PanicWipe.execute with the stored context, on each
 * invocation.
 */
package com.renriro.app.ui.screens

import android.content.Context
import com.renriro.app.util.PanicWipe

internal class PanicWipeAction(
    private val onPanicWipe: () -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        onPanicWipe()
        PanicWipe.execute(context)
    }
}
