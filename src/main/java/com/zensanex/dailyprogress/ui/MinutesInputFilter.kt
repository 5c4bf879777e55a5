package com.zensanex.dailyprogress.ui

import androidx.compose.runtime.MutableState

// Keeps only digits, at most three of them.
internal class MinutesInputFilter(
    private val minutes: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Pasted text like "1a2b" becomes "12", and "12345" is cut to "123".
        minutes.value = input.filter { it.isDigit() }.take(3)
    }
}
