/*
 * Checks three rules that need no screen: UpdateManifest.parse on raw JSON text,
 * BrowserUrlPolicy's inspection of addresses and PDF downloads, and the elapsedStudySeconds clock.
 * Each case pairs an input with its exact expected value or exception message.
 */
package com.zensanex.dailyprogress

import com.zensanex.dailyprogress.learning.elapsedStudySeconds
import com.zensanex.dailyprogress.update.UpdateManifest
import com.zensanex.dailyprogress.web.BrowserUrlPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update manifest, the browser's URL policy and the study clock. */
@RunWith(RobolectricTestRunner::class)
class ParsingRulesTest {
    /**
     * 64 uppercase hex characters, the length of a SHA-256 digest written in hex.
     */
    private val sha = "AB".repeat(32)

    @Test
    fun manifestAcceptsTheUrlFallbackAndUppercaseHash() {
        // The url key is accepted when apkUrl is absent, versionName is trimmed, and the hash
        // comes back lowercased. The empty string and the null in the expected value are fields
        // this JSON leaves out.
        val parsed = UpdateManifest.parse("""{"versionCode":8,"versionName":" 0.7.0 ","url":"https://u.example/a.apk","sha256":"$sha","sizeBytes":10}""")
        assertEquals(UpdateManifest(8, "0.7.0", "https://u.example/a.apk", "", null, sha.lowercase(), 10), parsed)
        // When sizeBytes is absent, the parsed size is null.
        assertNull(UpdateManifest.parse("""{"versionCode":8,"versionName":"a","apkUrl":"https://u.example/a.apk"}""").sizeBytes)
    }

    @Test
    fun manifestRejectsEachBrokenField() {
        val base = """"versionName":"a","apkUrl":"https://u.example/a.apk""""
        // Every case but "{" starts from the valid base and breaks exactly one field, so each
        // message points to that field. A versionName of a single space fails because it is blank
        // after trimming.
        mapOf(
            "{" to "update.json 格式无效",
            """{"versionCode":0,$base}""" to "update.json 缺少有效的 versionCode",
            """{"versionCode":8,"versionName":" ","apkUrl":"https://u.example/a.apk"}""" to "update.json 缺少 versionName",
            """{"versionCode":8,"versionName":"a","apkUrl":"http://u.example/a.apk"}""" to "APK 地址必须使用 HTTPS",
            """{"versionCode":8,$base,"sha256":"xyz"}""" to "update.json 的 sha256 无效",
            """{"versionCode":8,$base,"sizeBytes":"big"}""" to "update.json 的 sizeBytes 无效",
        ).forEach { (json, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { UpdateManifest.parse(json) }.message)
        }
    }

    @Test
    fun browserAcceptsOnlyPlainHttpsAndSpotsPdfs() {
        // inspect trims the input and keeps the address as written, but lowercases the host and
        // flags the .PDF path as a PDF regardless of case.
        assertEquals(BrowserUrlPolicy.Address("https://Example.com/a/B.PDF", "example.com", true), BrowserUrlPolicy.inspect("  https://Example.com/a/B.PDF "))
        // Rejected inputs: null, blank text, plain http, user info, port 0, an opaque https: URI,
        // and hosts containing a space or a tab.
        listOf(null, " ", "http://example.com", "https://user@example.com/", "https://example.com:0/", "https:opaque", "https://exa mple.com", "https://exa\tmple.com/")
            .forEach { assertNull(it, BrowserUrlPolicy.inspect(it)) }
        // A PDF is recognised either by a MIME type matched without regard to case and ignoring
        // its parameters, or by an attachment filename ending in .pdf in any case. An inline
        // text/html response is neither.
        assertTrue(BrowserUrlPolicy.isPdfDownload("https://e.com/get?id=1", "Application/PDF; charset=binary", null))
        assertTrue(BrowserUrlPolicy.isPdfDownload("https://e.com/get", null, "attachment; filename=\"U1.Pdf\""))
        assertFalse(BrowserUrlPolicy.isPdfDownload("https://e.com/get", "text/html", "inline"))
    }

    @Test
    fun studyClockIgnoresBackwardTimeAndStopsAtTheTarget() {
        // 37,500 ms pass between the two instants, and 37 whole seconds are added to 120, giving
        // 157.
        assertEquals(157, elapsedStudySeconds(120, 1_000, 38_500, 600))
        // When the current instant is earlier than the start, the clock adds nothing and stays at
        // 120.
        assertEquals(120, elapsedStudySeconds(120, 10_000, 1_000, 600))
        // 590 plus 60 seconds would make 650, but the result is capped at the 600 target.
        assertEquals(600, elapsedStudySeconds(590, 0, 60_000, 600))
    }
}
