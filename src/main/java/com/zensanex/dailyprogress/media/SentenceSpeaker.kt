/*
 * Reads single English sentences aloud through Android's TextToSpeech and exposes readiness,
 * playback, status message, slow rate and offline voice as Compose state. detect() builds a fresh
 * engine, then on the main thread picks an English voice and installs a progress listener. speak()
 * takes transient audio focus and tags each request with a unique utterance id. Callbacks only act
 * when their id matches the current one, so stop() clearing it silences stale events. After
 * close(), detect() and speak() do nothing.
 */
package com.zensanex.dailyprogress.media

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

class SentenceSpeaker(context: Context) {
    private val app = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val audio = app.getSystemService(AudioManager::class.java)
    private val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
    /**
     * Any focus-change code at or below zero is a loss of some kind, including can-duck, and it
     * stops playback instead of ducking.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(attributes).setOnAudioFocusChangeListener { if (it <= 0) stop() }.build()
    /**
     * generation counts detect() and close() calls, and each init callback keeps the value it
     * started with. An empty utterance means no sentence is current.
     */
    private var tts: TextToSpeech? = null; private var utterance = ""; private var focusHeld = false; private var generation = 0; private var closed = false
    var ready by mutableStateOf(false); private set
    var playing by mutableStateOf(false); private set
    var message by mutableStateOf("正在检测英文朗读…"); private set
    var slow by mutableStateOf(false); private set
    var offline by mutableStateOf(false); private set

    init { detect() }
    fun detect() {
        if (closed) return
        // Shutting down the old engine leaves only one alive, and bumping generation invalidates
        // its pending init callback.
        stop(); ready = false; tts?.shutdown(); tts = null; val token = ++generation; message = "正在检测英文朗读…"
        try {
            // All init work is posted to the main looper, where every state field is read and
            // written.
            tts = TextToSpeech(app) { status -> handler.post {
                // Ignore callbacks from engines replaced by a later detect() or after close()
                if (closed || token != generation) return@post
                try {
                    val engine = tts
                    if (status != TextToSpeech.SUCCESS || engine == null) {
                        message = "未找到可用语音引擎，请在系统语音设置中检查"
                        return@post
                    }
                    val baseline = engine.isLanguageAvailable(Locale.US)
                    val candidates = engine.voices.orEmpty().filter { it.locale.language == "en" && !it.features.contains("notInstalled") }
                    // Prefer offline voices, then US English, then higher quality
                    val preferred = candidates.sortedWith(compareBy<Voice> { it.isNetworkConnectionRequired }.thenBy { if (it.locale.country == "US") 0 else 1 }.thenByDescending { it.quality }).firstOrNull()
                    // With no candidate voice, setLanguage is tried only if the baseline is
                    // non-negative. Otherwise the negative baseline code falls straight into the
                    // failure check.
                    val applied = if (preferred != null) engine.setVoice(preferred) else if (baseline >= 0) engine.setLanguage(Locale.US) else baseline
                    // A successful set call still fails here unless the engine's active voice
                    // really reports English.
                    if (applied < 0 || engine.voice?.locale?.language != "en") {
                        message = if (baseline == TextToSpeech.LANG_MISSING_DATA) "缺少英文语音包，请在系统中安装后重新检测" else "当前引擎不支持可用英文，请选择其他语音引擎"
                        return@post
                    }
                    // offline is true only when the voice explicitly needs no network. A null
                    // voice counts as not offline.
                    engine.setAudioAttributes(attributes); offline = engine.voice?.isNetworkConnectionRequired == false; ready = true
                    message = if (offline) "系统报告：可用离线英文声音" else "当前英文声音可能需要联网"
                    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String?) = update(id) { playing = true }
                        override fun onDone(id: String?) = update(id) { playing = false; releaseFocus() }
                        @Deprecated("Framework callback") override fun onError(id: String?) = failed(id)
                        override fun onError(id: String?, errorCode: Int) = failed(id)
                        override fun onStop(id: String?, interrupted: Boolean) = update(id) { playing = false; releaseFocus() }
                    })
                } catch (_: Exception) { ready = false; message = "当前语音引擎暂不可用，请检查系统语音设置后重试" }
            } }
        } catch (_: Exception) { ready = false; message = "无法启动系统语音引擎，请在设置中检查" }
    }
    /**
     * Progress callbacks are re-posted to the main thread and dropped after close() or when their
     * id is no longer current.
     */
    private fun update(id: String?, block: () -> Unit) { handler.post { if (!closed && id == utterance) block() } }
    private fun failed(id: String?) = update(id) { playing = false; message = "朗读失败，请检查英文语音包或网络后重试"; releaseFocus() }
    /**
     * Playback stops now, and the new rate takes effect on the next speak().
     */
    fun chooseSlow(value: Boolean) { stop(); slow = value }
    fun speak(text: String) {
        if (!ready || closed) return
        // Overlong text is refused before current playback or focus is touched.
        if (text.length > TextToSpeech.getMaxSpeechInputLength()) { message = "句子超出当前朗读长度限制"; return }
        // stop() releases any earlier focus first, so at most one grant is ever held.
        stop(); if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { message = "暂时无法播放，请结束其他音频后再试"; return }; focusHeld = true
        // nanoTime gives each request a fresh id. Slow mode speaks at 0.8 times normal rate.
        utterance = "sentence-${System.nanoTime()}"; tts?.setSpeechRate(if (slow) .8f else 1f); playing = true
        // A null engine also fails this check, which undoes playing and the focus grant.
        if (tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterance) != TextToSpeech.SUCCESS) { playing = false; message = "朗读请求失败，请重新检测语音"; releaseFocus() }
    }
    /**
     * Clearing utterance first discards the onStop callback that tts.stop() can trigger.
     */
    fun stop() { utterance = ""; tts?.stop(); playing = false; releaseFocus() }
    private fun releaseFocus() { if (focusHeld) { audio.abandonAudioFocusRequest(focus); focusHeld = false } }
    /**
     * The new-task flag is needed because the activity is started from the application context.
     */
    fun settings() { stop(); try { app.startActivity(Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) { message = "请在手机设置中搜索“文字转语音”或“TTS”" } }
    /**
     * Bumping generation after setting closed also drops any init callback still pending.
     */
    fun close() { stop(); closed = true; generation++; tts?.shutdown(); tts = null; ready = false }
}
