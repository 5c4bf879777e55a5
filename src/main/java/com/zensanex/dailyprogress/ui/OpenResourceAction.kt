/*
 * Click action that starts CourseBrowserActivity for a resource's title and url. Apart from the
 * field name, it matches OpenExamBookAction.
 */
package com.zensanex.dailyprogress.ui

import android.content.Context
import com.zensanex.dailyprogress.model.ExamResource
import com.zensanex.dailyprogress.web.CourseBrowserActivity

internal class OpenResourceAction(
    private val context: Context,
    private val resource: ExamResource,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            CourseBrowserActivity.intent(
                context, resource.title, resource.url
            )
        )
    }
}
