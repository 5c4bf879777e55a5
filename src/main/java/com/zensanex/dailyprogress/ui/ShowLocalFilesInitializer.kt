/*
 * Creates a fresh collapsed state, false, for the local-files toggle on each call.
 */
package com.zensanex.dailyprogress.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowLocalFilesInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
