/*
 * Screens raw URL strings and detects PDF downloads. inspect trims and parses with java.net.URI,
 * returning the ASCII-encoded URL, lowercase host and a path-ends-in-.pdf flag, or null on any
 * rejection; isPdfDownload checks that flag, then the MIME type, then Content-Disposition.
 */
package com.zensanex.dailyprogress.web

import java.net.URI
import java.util.Locale

object BrowserUrlPolicy {

    data class Address(
        val url: String,
        val host: String,
        val isPdf: Boolean,
    )

    fun inspect(rawUrl: String?): Address? {
        val value = rawUrl?.trim() ?: return null
        if (value.isEmpty()) return null
        // Reject URLs containing control characters or DEL
        if (value.any { it.code < 0x20 || it.code == 0x7f }) return null

        /**
         * Parse failures such as URISyntaxException become null through getOrNull.
         */
        return runCatching {
            val uri = URI(value)
            // A missing host, e.g. https:/path, returns null from inspect itself, since
            // runCatching is inline.
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            // Only plain https URLs with a host, no credentials and a valid explicit or default port
            if (!"https".equals(uri.scheme, ignoreCase = true) ||
                uri.isOpaque ||
                uri.rawUserInfo != null ||
                host.isBlank() ||
                uri.port < -1 ||
                uri.port >= 65536 ||
                uri.port == 0) return null
            Address(
                url = uri.toASCIIString(),
                host = host,
                isPdf = uri.path.orEmpty().lowercase(Locale.ROOT).endsWith(".pdf"),
            )
        }.getOrNull()
    }

    fun isPdfDownload(url: String?, mimeType: String?, contentDisposition: String?): Boolean {
        val address = inspect(url)
        if (address?.isPdf == true) return true
        // For example, "application/PDF; charset=x" matches once the parameters after ';' are
        // dropped.
        if (mimeType?.substringBefore(';')?.trim().equals("application/pdf", ignoreCase = true)) return true
        return contentDisposition?.lowercase(Locale.ROOT)?.contains(".pdf") == true
    }
}
