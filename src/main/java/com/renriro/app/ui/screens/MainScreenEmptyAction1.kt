/*
 * Function object whose invocation does nothing and returns Unit.
 */
package com.renriro.app.ui.screens

private object MainScreenEmptyAction1 : () -> Unit {
    @Suppress("unused")
    override fun invoke() = Unit
}
