/*
 * Renders a course's on-device file controls: a button that runs the current save callback, stores
 * the course locally and shows a short toast, plus a toggle that expands one row per asset slot.
 * Each row shows whether that slot is in the loaded set and offers add or replace accordingly.
 * Tapping it writes the course id and slot into caller-owned import states and then launches the
 * audio file picker, so those states name the target when a file comes back. The expanded flag is
 * caller-owned state, so it persists across recompositions of this column.
 */
package com.zensanex.dailyprogress.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zensanex.dailyprogress.model.Course

@Composable
internal fun LocalCourseFilesColumn(
    saveBeforeBackground: State<() -> Unit>,
    context: Context,
    course: Course,
    showLocalFiles: MutableState<Boolean>,
    loaded: Set<String>,
    filePicker: ManagedActivityResultLauncher<String, Uri?>,
    importCourse: MutableState<String?>,
    importSlot: MutableState<String?>
) {
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Button(
            onClick = {
                saveBeforeBackground.value?.invoke()
                context.saveLocalCourse(course)
                Toast.makeText(context, "${course.displayName} 已保存到本机，不会被版本更新覆盖", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("保存到本机") }
        TextButton(
            onClick = { showLocalFiles.value = !showLocalFiles.value }
        ) { Text(if (showLocalFiles.value) "收起本机文件" else "管理本机保留文件") }
        if (showLocalFiles.value) {
            Text("已有文件可以保留；在线学习不需要导入。", style = MaterialTheme.typography.bodySmall)
            course.assetSlots.forEach { s ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Status text depends only on whether the slot id appears in the loaded set.
                    Text(slotLabel(s) + "：" + if (loaded.contains(s)) "已添加" else "未添加")
                    TextButton(
                        onClick = {
                            importCourse.value = course.id
                            importSlot.value = s
                            filePicker.launch("audio/*")
                        }
                    ) { Text(if (loaded.contains(s)) "替换" else "添加") }
                }
            }
        }
    }
}
