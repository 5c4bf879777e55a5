/*
 * Click action that starts CourseBrowserActivity with the book's title and url, using the intent
 * built by that activity's intent helper.
 */
package com.zensanex.dailyprogress.ui

import android.content.Context
import com.zensanex.dailyprogress.model.ExamResource
import com.zensanex.dailyprogress.web.CourseBrowserActivity

internal class OpenExamBookAction(
    private val context: Context,
    private val book: ExamResource,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(CourseBrowserActivity.intent(context, book.title, book.url))
    }
}
