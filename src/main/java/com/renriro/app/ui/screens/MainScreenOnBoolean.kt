/*
 * Singleton function object taking a Boolean, ignoring it, doing nothing.
 */
package com.renriro.app.ui.screens

internal object MainScreenOnBoolean : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {}
}
