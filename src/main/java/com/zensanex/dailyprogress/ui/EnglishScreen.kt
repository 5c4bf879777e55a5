/*
 * Builds the English vocabulary screen from the view model's vocabulary store and draws the result
 * as one lazy list. The store is queried directly during composition. Both the search box and the
 * chosen phase decide which catalog words get cards. Each card speaks, stars, records and grades
 * its sentences and word through view-model calls. A saved flag can swap the whole screen for the
 * legacy lesson screen. Legacy files are handed to another app through a FileProvider content URI.
 */
package com.zensanex.dailyprogress.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.zensanex.dailyprogress.AppViewModel
import com.zensanex.dailyprogress.data.LegacyStudyFile
import com.zensanex.dailyprogress.vocabulary.VocabSentence
import com.zensanex.dailyprogress.vocabulary.VocabWord
import com.zensanex.dailyprogress.vocabulary.VocabularyPolicy
import com.zensanex.dailyprogress.vocabulary.WordGrade
import java.io.File

/**
 * The vocabulary plan: summary, phases with their timer, the speaker, word lookup and the phase's
 * word cards, then the way into the lesson plan and the legacy records.
 */
@Composable
fun EnglishScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // Saved across configuration changes. While it is true the screen shows only a back button and
    // the legacy screen.
    var legacy by rememberSaveable { mutableStateOf(false) }
    if (legacy) {
        Column(modifier.fillMaxSize()) {
            TextButton(onClick = { legacy = false }, modifier = Modifier.padding(horizontal = 8.dp)) { Text("返回总词汇计划") }
            LegacyEnglishScreen(vm, Modifier.weight(1f))
        }
        // Returning here skips every vocabulary query below, so the store is not read while the
        // legacy screen is shown.
        return
    }
    val context = LocalContext.current
    // Read so the lists and the summary are queried again after every change.
    vm.revision
    val store = vm.repository.vocabulary
    val catalog = store.catalog
    val progress = store.words()
    val counts = store.studyCounts()
    val stars = store.stars()
    // The due list's size goes into the summary, so the summary's due count matches the number of
    // cards in phase 0.
    val due = store.dueWords(progress, counts)
    val summary = store.summary(progress, counts, due.size)
    val phase = vm.vocabularyPhase
    var query by rememberSaveable { mutableStateOf("") }
    // A non-blank query overrides the phase and searches the whole catalog. Word matching ignores
    // case, but definition matching does not. For example, " Run " is trimmed to "Run" and matches
    // the word "running".
    val words = if (query.isNotBlank()) {
        catalog.words.filter { it.word.contains(query.trim(), ignoreCase = true) || it.definition.contains(query.trim()) }
    } else when (phase) {
        // Phase 0 keeps the order of the due ids and drops any id that has no catalog entry.
        0 -> due.mapNotNull { catalog.wordMap[it] }
        // Phase 1 holds words with neither a study count nor a progress entry. Every other phase
        // index falls to the branch below, which holds exactly the rest, so the two split the
        // catalog.
        1 -> catalog.words.filter { it.id !in counts && it.id !in progress }
        else -> catalog.words.filter { it.id in counts || it.id in progress }
    }
    val listState = rememberLazyListState()
    // Keyed on Unit, so this runs once when the screen enters composition. It uses the word list
    // as it was at that point, not after later query or phase changes.
    LaunchedEffect(Unit) {
        vm.readVocabularyTime()
        // The header takes four items before the word cards.
        val resume = store.resumeSentenceId?.let { id -> words.indexOfFirst { id in it.sentenceIds } } ?: -1
        // indexOfFirst gives -1 when no word contains the sentence, and a null id also gives -1,
        // so no scroll happens. A match at word position 2 scrolls to item 6.
        if (resume >= 0) listState.scrollToItem(4 + resume)
    }
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp), listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SectionTitle("英语 · 总词汇计划", "已学 ${summary.learned} / ${summary.total} 词 · 累计记录 ${summary.studyCount} 次")
            Text("复习稳定 ${summary.stable} 词 · 待复习 ${summary.due} 词", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        item {
            // The chip whose index equals the current phase is drawn selected. Choosing another
            // chip changes vm.vocabularyPhase, which selects a different word list above.
            InformationCard("学习阶段 · ${VocabularyPolicy.phases[phase]}", "本阶段今天计时 ${formatSeconds(vm.vocabularySeconds)}") {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    VocabularyPolicy.phases.forEachIndexed { index, label ->
                        FilterChip(phase == index, onClick = { vm.chooseVocabularyPhase(index) }, label = { Text(label) })
                    }
                }
                // The label follows vm.vocabularyTimer, so the same button both starts and pauses
                // the timer.
                Button(onClick = { vm.toggleVocabularyTimer() }) { Text(if (vm.vocabularyTimer) "暂停计时" else "开始计时") }
            }
        }
        item {
            InformationCard("英文朗读", vm.speaker.message) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { vm.speaker.detect() }) { Text("重新检测") }
                    Text("慢速")
                    Switch(vm.speaker.slow, onCheckedChange = { vm.speaker.chooseSlow(it) })
                    TextButton(onClick = { vm.speaker.settings() }) { Text("语音设置") }
                }
            }
        }
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("单词查询") }, singleLine = true)
        }
        // Keying by word id keeps each card's saved reveal state with its own word when the list
        // is filtered or reordered. Self-test mode is on only in phase 3 with an empty query. A
        // word with no study count shows 0.
        items(words, key = { it.id }) { word ->
            WordCard(vm, word, phase == 3 && query.isBlank(), counts[word.id] ?: 0L, stars)
        }
        item {
            InformationCard("课程计划", "56课的听说读写课程、录音与学习记录。") {
                Button(onClick = { legacy = true }) { Text("打开课程计划") }
            }
        }
        item {
            // Legacy history entries are separated by a blank line. An empty history shows the
            // placeholder text instead.
            InformationCard("旧版学习记录", vm.repository.legacyHistory().joinToString("\n\n").ifEmpty { "还没有记录" }) {
                vm.repository.legacyFiles().forEach { file ->
                    TextButton(onClick = { openLegacyFile(context, file) }) { Text(file.name) }
                }
            }
        }
    }
}

/**
 * In the self-test the definition and translations stay covered until 显示答案, and the grade
 * says whether they were uncovered.
 */
@Composable
private fun WordCard(vm: AppViewModel, word: VocabWord, selfTest: Boolean, studied: Long, stars: Set<String>) {
    val catalog = vm.repository.vocabulary.catalog
    // Saved apart per mode, so a card shown in another phase or the lookup comes back covered.
    var shown by rememberSaveable(word.id, selfTest, key = "shown-$selfTest") { mutableStateOf(!selfTest) }
    InformationCard(
        "${word.word}  ${word.americanIpa.joinToString(" ")}",
        "${word.band} · 第${word.page}页 · 学过${studied}次\n" + if (shown) word.definition else "释义已遮挡",
    ) {
        // Sentence ids that are missing from the catalog's sentence map are skipped silently.
        word.sentenceIds.mapNotNull { catalog.sentenceMap[it] }.forEach { sentence ->
            Text(marked(sentence, MaterialTheme.colorScheme.secondary))
            if (shown) Text(sentence.translation, style = MaterialTheme.typography.bodySmall)
            Text("${sentence.scene} · ${sentence.source} · ${sentence.attribution}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The sentence id is stored as the resume point before the sentence is spoken. The
                // screen's first-composition effect then scrolls back to this word next time. The
                // button stays disabled until the speaker reports that it is ready.
                TextButton(onClick = {
                    vm.vocabAction { vm.repository.vocabulary.resumeSentenceId = sentence.id }
                    vm.speaker.speak(sentence.english)
                }, enabled = vm.speaker.ready) { Text("朗读") }
                val starred = sentence.id in stars
                // The icon and its description come from the stars set the screen read in this
                // composition, not from the store itself.
                IconButton(onClick = { vm.vocabAction { vm.repository.vocabulary.star(sentence.id) } }) {
                    Icon(if (starred) Icons.Filled.Star else Icons.Filled.StarBorder, if (starred) "取消收藏" else "收藏")
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { vm.recordWordStudy(word.id) }) { Text("学过") }
            // The reveal button appears only while the answer is covered. Nothing on the card
            // covers it again.
            if (!shown) OutlinedButton(onClick = { shown = true }) { Text("显示答案") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One button is made for each WordGrade entry. Outside self-test mode shown starts as
            // true, so every grade there is passed with the answer already revealed.
            WordGrade.entries.forEach { grade ->
                Button(onClick = { vm.gradeWord(word.id, grade, shown) }) { Text(grade.label) }
            }
        }
    }
}

/**
 * The sentence with each marked form in bold and the accent colour.
 */
private fun marked(sentence: VocabSentence, accent: Color) = buildAnnotatedString {
    var at = 0
    sentence.marks.forEach { mark ->
        append(sentence.english.substring(at, mark.start))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = accent)) { append(sentence.english.substring(mark.start, mark.end)) }
        at = mark.end
    }
    // Copies the text after the last mark. With no marks, the whole sentence is plain.
    append(sentence.english.substring(at))
}

/**
 * Opens a legacy record in another app with a view intent. The intent carries the file's MIME type
 * and a temporary read grant on the content URI.
 */
private fun openLegacyFile(context: Context, file: LegacyStudyFile) {
    // Catches any failure, such as the path not being allowed by the provider or no app handling
    // the type. In that case a short toast is shown instead of crashing.
    runCatching {
        // The authority must match the FileProvider declared in the app manifest, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, "com.zensanex.dailyprogress.fileprovider", File(file.path))
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, file.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }.onFailure { Toast.makeText(context, "无法打开这个文件", Toast.LENGTH_SHORT).show() }
}
