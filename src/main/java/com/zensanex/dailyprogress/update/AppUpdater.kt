/*
 * Checks a remote update manifest, downloads the APK it names and hands the finished file to the
 * system installer. check and download each take a new token from operation and post their first
 * state at once. Their network and file work then runs on one background thread, and the result is
 * posted back to the main looper. post drops any state whose token is no longer current, so only
 * the most recent call reaches its callback, and nothing does after close. download writes to a
 * hidden .part file, checks its size, SHA-256, package name, version and signers, then renames it
 * to the final file that install later opens through a FileProvider.
 */
package com.zensanex.dailyprogress.update

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.zensanex.dailyprogress.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Each instance owns one worker thread. Call close when finished so that queued results are
 * dropped and the running task is interrupted.
 */
class AppUpdater(private val context: Context) : AutoCloseable {
    private val appContext = context.applicationContext
    /**
     * A single thread makes check and download queue one behind the other, so two runs never write
     * the update directory at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Token of the latest operation. Every check, download and close increments it, and post
     * compares each result against it.
     */
    private val operation = AtomicLong(0)

    fun check(onState: (UpdateState) -> Unit) {
        // Example: check gets token 5; if download is called before the check finishes, operation
        // becomes 6 and the check's result is discarded.
        val token = operation.incrementAndGet()
        post(onState, token, UpdateState.Checking)
        executor.execute {
            val state = runCatching {
                val manifest = readManifest(BuildConfig.UPDATE_MANIFEST_URL)
                // A manifest with no packageName passes this check. One that names another package
                // ends as an Error carrying this message.
                if (manifest.packageName != null && manifest.packageName != "com.zensanex.dailyprogress") {
                    error("更新清单不是本应用的更新信息")
                }
                // Compared with the installed versionCode, which is read from PackageManager on
                // each check.
                if (manifest.isNewerThan(currentVersionCode())) {
                    UpdateState.Available(manifest)
                } else {
                    UpdateState.UpToDate
                }
            }.getOrElse { UpdateState.Error(userMessage(it)) }
            post(onState, token, state)
        }
    }

    fun download(manifest: UpdateManifest, onState: (UpdateState) -> Unit) {
        val token = operation.incrementAndGet()
        post(onState, token, UpdateState.Downloading(manifest, 0))
        executor.execute {
            // Declared outside runCatching so the failure branch can remove the partial file.
            var temporary: File? = null
            val state = runCatching {
                if (manifest.packageName != null && manifest.packageName != "com.zensanex.dailyprogress") {
                    error("更新包不是本应用的安装包")
                }
                val directory = File(appContext.filesDir, "updates").apply { mkdirs() }
                val file = File(directory, "dailyprogress-${manifest.versionCode}.apk")
                // Example: for version 42, the download is written to .dailyprogress-42.apk.part
                // and only renamed to dailyprogress-42.apk after it passes every check.
                val part = File(directory, ".${file.name}.part")
                temporary = part
                // Removes leftovers from an earlier interrupted attempt, because downloadApk
                // writes the file from the start.
                part.delete()
                downloadApk(manifest, part) { percent ->
                    post(onState, token, UpdateState.Downloading(manifest, percent))
                }
                // Runs on the .part file, so an archive that fails here never takes the final
                // name.
                verifyApkForInstall(part, manifest)
                moveIntoPlace(part, file)
                UpdateState.ReadyToInstall(manifest, file)
            }.getOrElse {
                // If the move has already happened, part no longer exists and delete simply
                // returns false.
                temporary?.delete()
                UpdateState.Error(userMessage(it))
            }
            post(onState, token, state)
        }
    }

    fun install(state: UpdateState.ReadyToInstall, onError: (String) -> Unit = {}) {
        // The file may have been removed since download reported it ready. In that case the user
        // is told to check for updates again.
        if (!state.file.isFile || state.file.length() <= 0L) {
            onError("更新文件已经不存在，请重新检查更新。")
            return
        }
        val packageManager = appContext.packageManager
        // Without permission to install unknown apps, the user is sent to that settings page and
        // install stops here. They must tap install again after granting it.
        if (!packageManager.canRequestPackageInstalls()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${appContext.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { appContext.startActivity(intent) }.onFailure {
                onError("请在系统设置中允许本应用安装未知应用，然后重新点击安装。")
            }
            return
        }
        val uri = runCatching {
            // getUriForFile throws if the authority or the file's location does not match the
            // app's provider setup; that case is reported through onError below.
            FileProvider.getUriForFile(appContext, "com.zensanex.dailyprogress.fileprovider", state.file)
        }.getOrElse {
            onError("更新文件无法安全打开，请重新检查更新。")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is required because the activity is started from the application context.
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting clipData makes the read-permission grant travel with the URI to the
            // receiving activity.
            clipData = ClipData.newRawUri("更新 APK", uri)
        }
        runCatching { appContext.startActivity(intent) }.onFailure {
            onError(
                if (it is ActivityNotFoundException) {
                    "系统没有可用的 APK 安装器。"
                } else {
                    "无法启动安装器，请稍后重试。"
                },
            )
        }
    }

    override fun close() {
        // Incrementing the token drops results already queued on the main looper, and shutdownNow
        // interrupts the running task.
        operation.incrementAndGet()
        executor.shutdownNow()
    }

    private fun readManifest(address: String): UpdateManifest {
        val connection = open(address)
        return try {
            // A content type containing html, such as an error or login page, is rejected before
            // any parsing.
            connection.contentType?.lowercase()?.let { type ->
                if ("html" in type) error("更新服务返回了网页")
            }
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                val builder = StringBuilder()
                val buffer = CharArray(4096)
                var total = 0
                while (true) {
                    val count = reader.read(buffer)
                    if (count < 0) break
                    total += count
                    // Counts characters, not bytes. Reading fails as soon as the total passes
                    // 65,536.
                    if (total > MAX_MANIFEST_CHARS) error("update.json 过大")
                    builder.appendRange(buffer, 0, count)
                }
                builder.toString()
            }
            UpdateManifest.parse(text)
        } finally {
            connection.disconnect()
        }
    }

    private fun downloadApk(
        manifest: UpdateManifest,
        destination: File,
        onProgress: (Int) -> Unit,
    ) {
        val connection = open(manifest.apkUrl)
        try {
            // This is -1 when the server sends no length, and then no intermediate progress is
            // reported.
            val expectedBytes = connection.contentLengthLong
            var downloadedBytes = 0L
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.buffered().use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // A zero-length read carries no data, so nothing is written, hashed or
                        // reported.
                        if (count == 0) continue
                        output.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        downloadedBytes += count
                        // Example: 4,500,000 of 9,000,000 bytes gives 50. The last chunk would
                        // give 100 but is capped at 99.
                        if (expectedBytes > 0) {
                            // Keep 100 for after verification has passed.
                            onProgress(((downloadedBytes * 100L) / expectedBytes).coerceIn(0L, 99L).toInt())
                        }
                    }
                }
            }
            if (destination.length() <= 0L) error("下载的 APK 文件为空")
            // The size and hash checks run only when the manifest supplies those values.
            manifest.sizeBytes?.let { expected ->
                if (downloadedBytes != expected) error("APK 文件大小校验失败")
            }
            // toHex produces lowercase hex, so manifest.sha256 only matches if it is written in
            // lowercase.
            val actual = digest.digest().toHex()
            if (manifest.sha256 != null && actual != manifest.sha256) {
                error("APK 文件校验失败，请重新下载")
            }
            onProgress(100)
        } finally {
            connection.disconnect()
        }
    }

    private fun open(address: String): HttpURLConnection {
        val url = URL(address)
        // Checked before connecting, so a plain HTTP address is never opened.
        if (!url.protocol.equals("https", ignoreCase = true)) error("更新链接必须使用 HTTPS")
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 45_000
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json, application/vnd.android.package-archive, */*")
            connect()
            // Redirects must not leave HTTPS.
            if (!this.url.protocol.equals("https", ignoreCase = true)) error("更新链接必须使用 HTTPS")
            // Any code outside 2xx becomes an error whose message includes the code.
            if (responseCode !in 200..299) error("服务器返回 HTTP $responseCode")
        }
    }

    private fun verifyApkForInstall(file: File, manifest: UpdateManifest) {
        val packageManager = appContext.packageManager
        @Suppress("DEPRECATION")
        fun certificates(info: PackageInfo): Set<String> {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                info.signatures ?: emptyArray()
            }
            return signatures.map { it.toCharsString() }.toSet()
        }

        val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
        } ?: error("下载的文件不是有效 APK")
        // The name is fixed here rather than taken from the manifest, so a manifest cannot
        // redirect the update to another package.
        if (archive.packageName != "com.zensanex.dailyprogress") error("APK 包名与本应用不一致")
        if (PackageInfoCompat.getLongVersionCode(archive) != manifest.versionCode) error("APK 版本与更新清单不一致")
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNATURES)
        }
        // The update must be signed by the same certificates as the installed app.
        if (certificates(archive).isEmpty() || certificates(archive) != certificates(installed)) {
            error("APK 签名与当前安装版本不一致，无法覆盖安装")
        }
    }

    private fun moveIntoPlace(source: File, target: File) {
        target.parentFile?.mkdirs()
        try {
            // ATOMIC_MOVE keeps the final name either absent or complete. The fallback below
            // handles filesystems that cannot do an atomic move.
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        if (!target.isFile || target.length() <= 0L) error("无法保存更新文件")
    }

    /**
     * Example: byte -1 becomes 255, which gives "ff"; byte 10 gives "a", which is padded to "0a".
     */
    private fun ByteArray.toHex(): String = joinToString("") { byte ->
        (byte.toInt() and 0xff).toString(16).padStart(2, '0')
    }

    private fun currentVersionCode(): Long {
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * The token is compared when the posted block runs on the main thread, not when it is posted,
     * so a check or close made in between still drops this state.
     */
    private fun <T : UpdateState> post(onState: (UpdateState) -> Unit, token: Long, state: T) {
        main.post {
            // Results of superseded operations are dropped.
            if (operation.get() == token) onState(state)
        }
    }

    /**
     * Unknown-host and timeout errors get fixed messages. Other errors show their own message, so
     * the error() texts in this class are what the user sees.
     */
    private fun userMessage(error: Throwable): String = when (error) {
        is UnknownHostException -> "无法连接更新服务器，请检查网络。"
        is SocketTimeoutException -> "更新服务器响应超时，请稍后重试。"
        else -> error.message?.takeIf { it.isNotBlank() } ?: "检查更新失败，请稍后重试。"
    }

    companion object {
        /**
         * Limit in characters for the manifest text; readManifest stops reading once it is
         * exceeded.
         */
        private const val MAX_MANIFEST_CHARS = 64 * 1024
    }
}
