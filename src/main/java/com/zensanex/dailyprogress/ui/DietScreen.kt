/*
 * Compose UI for the fitness diet plan: a plan control, a daily totals card with progress toward a
 * 2300 kcal target, one row per meal with recording buttons, and a dialog for entering actual
 * intake. DietScreen reads meals, the recording permission and the day's totals from AppViewModel
 * on each composition. MealRow buttons call vm.saveMeal directly with COMPLETE or SKIPPED. Its
 * "record actual" button instead sets editingMeal, which opens EditMealDialog, and saving there
 * passes the parsed numbers back to saveMeal as PARTIAL.
 */
package com.zensanex.dailyprogress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zensanex.dailyprogress.AppViewModel
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.model.Meal
import com.zensanex.dailyprogress.model.TaskState
import kotlin.math.roundToInt

@Composable
fun DietScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val meals = vm.meals
    // Read so the screen recomposes when the stored data changes.
    vm.revision
    // Computed once per composition and passed to every MealRow as active, so all three meal
    // buttons are disabled together when recording is not allowed for the fitness plan.
    val recordingAllowed = vm.canRecord(PlanId.FITNESS)
    // Fetched from the repository rather than from Compose state, which is why vm.revision is read
    // above to trigger a refresh after saves.
    val totals = vm.repository.dailyMealTotals(vm.selectedDate)
    // Holds the meal whose edit dialog is open, and null means no dialog is shown. Plain remember
    // keeps it across recompositions but not across configuration changes.
    var editingMeal by remember { mutableStateOf<Meal?>(null) }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { PlanControl(vm, PlanId.FITNESS) }
        item {
            SectionTitle(
                "今日饮食",
                "目标约2300千卡 · 蛋白质140至160克",
            )
            Spacer(Modifier.height(10.dp))
            // With zero logged meals the body shows a notice instead of zero totals. Otherwise it
            // shows rounded calories and protein, with a partial-estimate suffix when any logged
            // value is unknown.
            InformationCard(
                title = "已记录 ${totals.loggedMeals} / 4 餐",
                body = if (totals.loggedMeals == 0) {
                    "未记录餐食不会自动视为按计划完成"
                } else {
                    "约${totals.calories.roundToInt()}千卡 · 蛋白质" +
                        "${totals.protein.roundToInt()}克" +
                        if (totals.hasUnknownValues) " · 部分估计" else ""
                },
            ) {
                // Fraction of the 2300 kcal target, clamped to the range 0 to 1. For example, 1150
                // kcal gives 0.5, and 2600 kcal gives about 1.13, which is clamped to 1.
                LinearProgressIndicator(
                    progress = { (totals.calories / 2300.0).toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Keying by id keeps row identity stable when the list changes. LazyColumn rejects
        // duplicate keys, so meal ids must be unique.
        items(meals, key = { it.id }) { meal ->
            MealRow(
                meal = meal,
                vm = vm,
                active = recordingAllowed,
                onEdit = { editingMeal = it },
            )
        }
        item {
            Spacer(Modifier.height(24.dp))
        }
    }
    // Copied to a local val so the null check smart-casts and the lambdas below keep referring to
    // this meal.
    val meal = editingMeal
    if (meal != null) {
        // Saving records the meal as PARTIAL with possibly null values, then clears editingMeal,
        // which removes the dialog.
        EditMealDialog(
            meal = meal,
            onDismiss = { editingMeal = null },
            onSave = { calories, protein ->
                vm.saveMeal(meal, TaskState.PARTIAL, calories, protein)
                editingMeal = null
            },
        )
    }
}

@Composable
private fun EditMealDialog(
    meal: Meal,
    onDismiss: () -> Unit,
    onSave: (Double?, Double?) -> Unit,
) {
    // Keyed on meal.id so the text resets when a different meal is opened. It starts from the
    // planned value rounded, e.g. 512.6 becomes "513".
    var calories by remember(meal.id) {
        mutableStateOf(meal.calories.roundToInt().toString())
    }
    var protein by remember(meal.id) {
        mutableStateOf(meal.protein.roundToInt().toString())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("记录实际摄入") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${mealTypeLabel(meal.type)} · ${meal.title}")
                Text(
                    "如果不确定，请留空；软件会显示部分估计，不会把未知值当成0。",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = calories,
                    onValueChange = { calories = it.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text("热量（千卡）") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = protein,
                    onValueChange = { protein = it.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text("蛋白质（克）") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(calories.toDoubleOrNull(), protein.toDoubleOrNull()) }) {
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

/**
 * Buttons are enabled by active; the state shown is the meal's stored state for the selected date.
 */
@Composable
private fun MealRow(meal: Meal, vm: AppViewModel, active: Boolean, onEdit: (Meal) -> Unit) {
    // The third argument is the stored state for this meal on the selected date, not a value
    // derived from the buttons.
    InformationCard(
        "${mealTypeLabel(meal.type)} ${meal.time} · ${meal.title}",
        "${meal.details}\n约${meal.calories.roundToInt()}千卡 · 蛋白质${meal.protein.roundToInt()}克",
        vm.repository.mealState(vm.selectedDate, meal.id),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.saveMeal(meal, TaskState.COMPLETE) }, enabled = active) { Text("按计划完成") }
            OutlinedButton(onClick = { onEdit(meal) }, enabled = active) { Text("记录实际") }
            TextButton(onClick = { vm.saveMeal(meal, TaskState.SKIPPED) }, enabled = active) { Text("跳过") }
        }
    }
}

/**
 * Any type other than the three listed, including unexpected strings, is labelled as dinner.
 */
private fun mealTypeLabel(type: String): String = when (type) {
    "breakfast" -> "早餐"
    "lunch" -> "午餐"
    "snack" -> "加餐"
    else -> "晚餐"
}
