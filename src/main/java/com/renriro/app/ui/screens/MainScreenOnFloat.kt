/*
 * Singleton function object taking a Float, ignoring it, doing nothing.
 */
package com.renriro.app.ui.screens

internal object MainScreenOnFloat : (Float) -> Unit {
    override fun invoke(it: Float) {}
}
