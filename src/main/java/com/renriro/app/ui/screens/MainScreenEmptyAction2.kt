/*
 * Private function object whose invocation has no effect at all.
 */
package com.renriro.app.ui.screens

private object MainScreenEmptyAction2 : () -> Unit {
    @Suppress("unused")
    override fun invoke() {}
}
