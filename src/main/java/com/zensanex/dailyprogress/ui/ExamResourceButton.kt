/*
 * Composable that shows a button opening an exam resource in CourseBrowserActivity, and renders
 * nothing when the url is blank. It works like ExamBookButton but delegates to OpenResourceAction.
 */
package com.zensanex.dailyprogress.ui

import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zensanex.dailyprogress.model.ExamResource

internal class ExamResourceButton(
    private val resource: ExamResource,
    private val context: Context,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (resource.url.isNotBlank()) {
            // The action captures the context passed in at construction.
            OutlinedButton(
                onClick = OpenResourceAction(context, resource),
                content = { Text("资料") }
            )
        }
    }
}
