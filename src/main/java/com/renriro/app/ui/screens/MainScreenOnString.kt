/*
 * Singleton function object taking a String, ignoring it, doing nothing.
 */
package com.renriro.app.ui.screens

internal object MainScreenOnString : (String) -> Unit {
    override fun invoke(it: String) {}
}
