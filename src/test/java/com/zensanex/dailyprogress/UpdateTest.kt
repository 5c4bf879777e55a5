/*
 * Robolectric tests of the update flow in the settings dialog: checking, downloading and
 * installing, plus the failure messages, against a local Python stub server run as a child
 * process. The @Before step makes the installed package report the stub's release.cer as its
 * signer and allows package installs. Each test calls serve() with an APK name and a version code,
 * then taps buttons through tapAndWait until a result text appears. The @After step stops whatever
 * server is still running. The second test restarts the server several times so that one app
 * session goes through a signer mismatch, a checksum failure, an up-to-date reply and an
 * unreachable server.
 */
package com.zensanex.dailyprogress

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J12: the update flow from the settings dialog against stubs/update-server, which the build set up
 * in target/update-server (updates.example resolves to 127.0.0.1 through surefire's argLine).
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Resolved against the JVM's working directory, which is the same root the relative script
     * path in serve() depends on.
     */
    private val stub = File("target/update-server").absoluteFile
    /**
     * Null when no server is running, so stop() does nothing.
     */
    private var server: Process? = null

    /** The device's state: the installed app is signed by the stub's release key and may install packages. */
    @Before
    fun installedAppSigner() {
        forgetFileProviderRoots()
        val app = rule.activity.application
        val pm = shadowOf(app.packageManager)
        // The installed package now reports the stub's release.cer certificate as its signer.
        // Downloads of release.apk are expected to match it, and other.apk is expected to fail
        // with the signature message.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(3, listOf(Signature(File(stub, "release.cer").readBytes())), null, null)
        // Without this permission the flow could not get as far as starting the installer.
        pm.setCanRequestPackageInstalls(true)
    }

    @After
    fun stopServer() = stop()

    /**
     * Any earlier server is stopped first, so each call leaves exactly one stub process running.
     */
    private fun serve(apk: String, versionCode: Int) {
        stop()
        // The server is told the APK to offer, the version code (as text), the version name 0.7.0
        // and the release notes; stderr is merged into stdout so that startup errors reach the
        // readLine below.
        val process = ProcessBuilder("python3", "stubs/update-server/server.py", "--dir", stub.path, "--apk", apk,
            "--version-code", "$versionCode", "--version-name", "0.7.0", "--notes", "提醒更准时").redirectErrorStream(true).start()
        server = process
        // readLine blocks until the server prints its first line, so no tap happens before the
        // server is ready; that line also serves as the assertion message if it does not start
        // with serving.
        val first = process.inputStream.bufferedReader().readLine()
        assertTrue(first, first.startsWith("serving"))
    }

    private fun stop() {
        // destroy() followed by waitFor() ensures the old process has exited before a new one
        // starts.
        server?.destroy()
        server?.waitFor()
        server = null
    }

    private fun tapAndWait(button: String, result: String) {
        // The button is scrolled into view first, because a click on a node outside the visible
        // area of the dialog could miss.
        rule.onNodeWithText(button).performScrollTo().performClick()
        // Polls for up to 20 000 ms. onAllNodesWithText returns an empty list instead of failing,
        // so the wait keeps polling until the text appears and throws if it times out.
        rule.waitUntil(20_000) { rule.onAllNodesWithText(result).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun checkDownloadAndInstall() {
        // Version code 8 is offered; the later test shows that code 7 counts as up to date, so 8
        // is newer than the installed app.
        serve("release.apk", 8)
        rule.onNodeWithContentDescription("设置").performClick()
        tapAndWait("检查更新", "发现新版本 0.7.0")
        rule.onNodeWithText("提醒更准时").assertExists()
        tapAndWait("下载更新", "安装更新")
        // The downloaded file is named after the version code and kept under filesDir/updates.
        val apk = File(rule.activity.filesDir, "updates/dailyprogress-8.apk")
        assertTrue(apk.isFile)
        rule.onNodeWithText("安装更新").performScrollTo().performClick()
        // Picks up the intent that the install button started.
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The APK is handed over as a FileProvider content URI instead of a file path, with the
        // updates path segment matching the folder above.
        assertEquals("content://com.zensanex.dailyprogress.fileprovider/updates/dailyprogress-8.apk", started.dataString)
        assertEquals("application/vnd.android.package-archive", started.type)
    }

    @Test
    fun badApksUpToDateAndNoServerEndInMessages() {
        serve("other.apk", 8)
        rule.onNodeWithContentDescription("设置").performClick()
        // The check still offers a download for other.apk, which shows that the signer mismatch
        // only comes out after the download.
        tapAndWait("检查更新", "下载更新")
        tapAndWait("下载更新", "APK 签名与当前安装版本不一致，无法覆盖安装")

        // The stub computed the manifest's sha256 at start; the APK's bytes change after it.
        val tampered = File(stub, "tampered.apk")
        File(stub, "release.apk").copyTo(tampered, overwrite = true)
        serve("tampered.apk", 8)
        // The middle byte is changed only after serve() has returned, so the hash the stub
        // announces belongs to the old bytes. Changing it before serve() would make the hash
        // match.
        tampered.writeBytes(tampered.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        tapAndWait("重新检查", "下载更新")
        tapAndWait("下载更新", "APK 文件校验失败，请重新下载")

        // With version code 7 the same APK is no longer newer, so the check reports that the app
        // is up to date.
        serve("release.apk", 7)
        tapAndWait("重新检查", "当前已经是最新版本")

        stop()
        // With no server running, the check fails and the dialog offers 重新检查 again.
        tapAndWait("检查更新", "重新检查")
    }
}
