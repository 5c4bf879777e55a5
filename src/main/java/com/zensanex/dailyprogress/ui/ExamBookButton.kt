/*
 * Composable that shows a button opening an exam book in CourseBrowserActivity, or nothing at all
 * when the book's url is blank or only whitespace.
 */
package com.zensanex.dailyprogress.ui

import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zensanex.dailyprogress.model.ExamResource

internal class ExamBookButton(
    private val book: ExamResource,
    private val context: Context,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (book.url.isNotBlank()) {
            // A new click action is built on each recomposition from the current context and book.
            OutlinedButton(onClick = OpenExamBookAction(context, book)) { Text("\u8d44\u6599") }
        }
    }
}
