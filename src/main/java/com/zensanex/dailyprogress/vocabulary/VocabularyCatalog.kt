/*
 * Loads a vocabulary catalog from two JSON texts, one holding words and sentences and one mapping
 * each word id to its pronunciation list, and checks it as a whole. parse builds the word and
 * sentence lists, the constructor derives id lookup maps, and validate, which parse calls before
 * returning, cross-checks words against sentences through those maps. The first broken rule throws
 * IllegalArgumentException.
 */
package com.zensanex.dailyprogress.vocabulary

import org.json.JSONArray
import org.json.JSONObject

data class VocabularyCatalog(val words: List<VocabWord>, val sentences: List<VocabSentence>) {
    /**
     * associateBy keeps only the last item per id, so a map smaller than its list reveals
     * duplicate ids, which validate rejects.
     */
    val wordMap = words.associateBy { it.id }
    val sentenceMap = sentences.associateBy { it.id }
    fun validate() {
        require(words.isNotEmpty() && wordMap.size == words.size && sentenceMap.size == sentences.size)
        words.forEach { w ->
            require(w.id.isNotBlank() && w.definition.isNotBlank() && w.page in 1..23)
            require(w.sentenceIds.isNotEmpty() && w.primarySentenceId in w.sentenceIds)
            require(w.americanIpa.isNotEmpty() && w.americanIpa.all { it.length > 2 && it.startsWith('/') && it.endsWith('/') && it.count { ch -> ch == '/' } == 2 && !it.contains('\uFFFD') }) { "词条 ${w.id} 的音标无效" }
            // Each listed sentence must exist and carry at least one mark pointing back to this
            // word.
            w.sentenceIds.forEach { id -> require(sentenceMap[id]?.marks?.any { it.wordId == w.id } == true) { "词条 ${w.word} 缺少有效例句" } }
        }
        sentences.forEach { s ->
            require(s.english.isNotBlank() && s.translation.isNotBlank() && s.attribution.isNotBlank())
            var previous = 0
            // Marks must be in order and must not overlap: each starts at or after the previous
            // end, so marks (0,3) then (2,5) fail.
            s.marks.forEach { m ->
                require(m.wordId in wordMap && m.start >= previous && m.end > m.start && m.end <= s.english.length)
                require(s.english.substring(m.start, m.end) == m.form)
                previous = m.end
            }
        }
    }
    companion object {
        fun parse(text: String, ipaText: String): VocabularyCatalog {
            val root = JSONObject(text)
            require(root.getInt("version") == 1)
            val wa = root.getJSONArray("words")
            val sa = root.getJSONArray("sentences")
            val ipaRoot = JSONObject(ipaText)
            // Equal counts plus the per-word lookup below mean every word has a pronunciation
            // entry, and once validate confirms ids are unique, no extra keys remain.
            require(ipaRoot.length() == wa.length()) { "词库和音标条目数不一致" }
            val words = (0 until wa.length()).map { i ->
                val o = wa.getJSONObject(i)
                val id = o.getString("id")
                val s = o.getJSONArray("sentenceIds")
                val ipaArray = ipaRoot.optJSONArray(id) ?: throw IllegalArgumentException("词条 $id 缺少音标")
                VocabWord(id, o.getString("word"), o.getString("definition"), o.getInt("page"), o.getString("band"), (0 until s.length()).map { s.getString(it) }, o.getString("primarySentenceId"), (0 until ipaArray.length()).map { ipaArray.getString(it) })
            }
            val sentences = (0 until sa.length()).map { i ->
                val o = sa.getJSONObject(i); val marks = o.getJSONArray("marks")
                VocabSentence(o.getString("id"), o.getString("english"), o.getString("translation"), o.getString("scene"), o.getString("source"), o.getString("attribution"), (0 until marks.length()).map { j -> val m = marks.getJSONObject(j); WordMark(m.getInt("start"), m.getInt("end"), m.getString("wordId"), m.getString("form"), m.optString("meaning")) })
            }
            return VocabularyCatalog(words, sentences).also { it.validate() }
        }
    }
}
