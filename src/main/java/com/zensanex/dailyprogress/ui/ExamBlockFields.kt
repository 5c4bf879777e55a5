/*
 * Renders the minutes field and the complete and partial buttons for one exam block, all sharing a
 * single minutes state. Each keystroke goes through MinutesInputFilter, which writes the cleaned
 * digits back into that state. Each recomposition then decides again whether the buttons are
 * enabled. A click builds an action that reads the same state and saves the block. When active is
 * false, the field and both buttons are disabled.
 */
package com.zensanex.dailyprogress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zensanex.dailyprogress.AppViewModel
import com.zensanex.dailyprogress.model.ExamBlock

internal class ExamBlockFields(
    private val minutes: MutableState<String>,
    private val active: Boolean,
    private val vm: AppViewModel,
    private val block: ExamBlock,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedTextField(
            value = minutes.value,
            onValueChange = MinutesInputFilter(minutes),
            modifier = Modifier.fillMaxWidth(),
            enabled = active,
            label = { Text("实际学习分钟") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blank text counts as 0 and keeps the button disabled. The filter keeps up to three
            // digits, so "400" is possible but falls outside 1..360.
            Button(
                onClick = CompleteExamBlockAction(vm, block, minutes),
                enabled = active && (minutes.value.toIntOrNull() ?: 0) in 1..360
            ) { Text("完成") }
            // Uses the same range check as the complete button; only the saved TaskState differs.
            OutlinedButton(
                onClick = PartialExamBlockAction(vm, block, minutes),
                enabled = active && (minutes.value.toIntOrNull() ?: 0) in 1..360
            ) { Text("部分") }
        }
    }
}
