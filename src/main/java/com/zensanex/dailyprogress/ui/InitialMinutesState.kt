/*
 * Builds the starting minutes text from stored seconds: 0 gives an empty field, and anything else
 * gives whole minutes, so 150 seconds becomes "2".
 */
package com.zensanex.dailyprogress.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class InitialMinutesState(
    private val seconds: Int,
) : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf(if (seconds == 0) "" else (seconds / 60).toString())
    }
}
