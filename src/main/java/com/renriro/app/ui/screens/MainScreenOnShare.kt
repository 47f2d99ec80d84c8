/*
 * Singleton no-argument function object; calling it performs no action.
 */
package com.renriro.app.ui.screens

internal object MainScreenOnShare : () -> Unit {
    override fun invoke() {}
}
