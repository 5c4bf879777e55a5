/*
 * Turns update JSON text into a manifest and compares its version code with the installed one.
 * Missing or malformed fields throw IllegalArgumentException.
 */
package com.zensanex.dailyprogress.update

import java.util.Locale
import org.json.JSONObject

data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val notes: String = "",
    val packageName: String? = null,
    val sha256: String? = null,
    val sizeBytes: Long? = null
) {
    /**
     * The comparison is strict, so an equal version code does not count as an update.
     */
    fun isNewerThan(currentVersionCode: Long): Boolean = versionCode > currentVersionCode

    companion object {
        fun parse(json: String): UpdateManifest {
            val root = runCatching { JSONObject(json) }.getOrElse { error ->
                throw IllegalArgumentException("update.json 格式无效", error)
            }

            // A missing versionCode becomes -1 and fails the check below.
            val versionCode = root.optLong("versionCode", -1L)
            val versionName = root.optString("versionName", "").trim()
            // The url key is read only as a fallback when apkUrl is absent.
            val apkUrl = root.optString("apkUrl", root.optString("url", "")).trim()

            require(versionCode >= 1) { "update.json 缺少有效的 versionCode" }
            require(versionName.isNotBlank()) { "update.json 缺少 versionName" }
            require(apkUrl.startsWith("https://", ignoreCase = true)) {
                "APK 地址必须使用 HTTPS"
            }

            val packageName = root.optString("packageName", "").trim().takeIf { it.isNotBlank() }
            // The value is lowercased before matching, so an uppercase hex digest passes. A blank
            // value means there is no checksum.
            val sha256 = root.optString("sha256", "").trim().lowercase(Locale.ROOT).takeIf { it.isNotBlank() }
            require(sha256 == null || sha256.matches(Regex("[0-9a-f]{64}"))) {
                "update.json 的 sha256 无效"
            }
            // The has check turns an absent key into null. A present value that is not a number
            // becomes -1 and fails the check below.
            val sizeBytes = root.optLong("sizeBytes", -1L)
                .takeIf { root.has("sizeBytes") }
            require(sizeBytes == null || sizeBytes > 0) { "update.json 的 sizeBytes 无效" }

            return UpdateManifest(
                versionCode = versionCode,
                versionName = versionName,
                apkUrl = apkUrl,
                notes = root.optString("notes", ""),
                packageName = packageName,
                sha256 = sha256,
                sizeBytes = sizeBytes
            )
        }
    }
}
