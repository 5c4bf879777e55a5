/*
 * Hosts an in-app WebView for online course pages and mirrors its navigation, progress and error
 * state into Compose state so the toolbar, error overlay and dialogs recompose as the page
 * changes. Every URL, whether from the intent, saved state, a link, a redirect or a download,
 * passes through BrowserUrlPolicy.inspect; rejected URLs are blocked and PDFs are never loaded in
 * place but offered to the system browser through a confirmation dialog. The WebView is built once
 * in onCreate before setContent, reused by the composable, and its pause, resume, save and destroy
 * calls follow the activity lifecycle.
 */
package com.zensanex.dailyprogress.web

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zensanex.dailyprogress.ui.theme.DailyProgressTheme

/**
 * The WebView outlives recompositions and is moved between AndroidView hosts, so its lifetime is
 * tied to the activity rather than to composition.
 */
class CourseBrowserActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so BrowserScreen can always read it; onResume still
     * checks isInitialized.
     */
    private lateinit var webView: WebView
    /**
     * Plain field rather than Compose state because it is set only in onCreate, before any
     * composition reads it.
     */
    private var courseTitle = "英语在线课程"
    /**
     * Last accepted URL; it drives the retry, external-open and host display, and is what
     * onSaveInstanceState stores, so it only ever holds values inspect accepted, or the empty
     * initial value.
     */
    private var currentUrl by mutableStateOf("")
    private var pageTitle by mutableStateOf("")
    private var loadingProgress by mutableIntStateOf(0)
    /**
     * Mirrors webView.canGoBack() as state because the WebView value is not observable; every
     * navigation callback refreshes it.
     */
    private var canGoBack by mutableStateOf(false)
    /**
     * Non-null shows the full overlay above the WebView and hides the progress bar.
     */
    private var pageError by mutableStateOf<String?>(null)
    private var notice by mutableStateOf<String?>(null)
    /**
     * Holds at most one pending system-browser offer; a newer offer replaces an unanswered one.
     */
    private var externalRequest by mutableStateOf<ExternalRequest?>(null)
    private var fullScreenView by mutableStateOf<View?>(null)
    /**
     * Kept separately from fullScreenView so leaveFullScreen can tell the WebView the custom view
     * closed.
     */
    private var fullScreenCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank title both fall back to the default course title.
        courseTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "英语在线课程" }
        pageTitle = savedInstanceState?.getString(STATE_TITLE) ?: ""
        webView = createWebView()

        // Saved state wins over the intent extra so a recreated activity reopens the page the user
        // was on, not the starting link.
        val initialInput = savedInstanceState?.getString(STATE_URL)
            ?: intent.getStringExtra(EXTRA_URL)
        when (val initialUrl = BrowserUrlPolicy.inspect(initialInput)) {
            // A rejected URL never reaches the WebView; only the overlay shows, and because
            // currentUrl stays empty the retry and external buttons have nothing to act on.
            null -> pageError = "这个链接无法打开。在线课程只支持有效的 HTTPS 网页地址。"
            else -> {
                currentUrl = initialUrl.url
                // PDFs are not loaded in the WebView: currentUrl keeps the link so the overlay's
                // external button works, while retry stays hidden because isPdf is true.
                if (initialUrl.isPdf) {
                    pageError = "这是 PDF 文件。请回到课程查看网页正文，或用系统浏览器打开文件。"
                    offerExternal(initialUrl.url, isPdf = true)
                } else {
                    // restoreState yields null when there is no saved bundle or it cannot be
                    // restored, and only then is the URL loaded fresh; a restored history already
                    // contains the page.
                    val restoredWebState = savedInstanceState
                        ?.getBundle(STATE_WEB)
                        ?.let(webView::restoreState)
                    if (restoredWebState == null) webView.loadUrl(initialUrl.url)
                    canGoBack = webView.canGoBack()
                }
            }
        }
        // Compose content is set after the WebView exists and the initial state is filled in, so
        // the first composition already sees the error or loading state.
        setContent {
            DailyProgressTheme { BrowserScreen() }
        }
    }

    /**
     * Locks down file, content and mixed-content access, geolocation and auto-opening windows,
     * while keeping JavaScript and DOM storage on because course pages need them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.safeBrowsingEnabled = true
        settings.mediaPlaybackRequiresUserGesture = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        // Multiple-window support is on so onCreateWindow is called for new-window requests, where
        // they are refused and turned into an external offer.
        settings.setSupportMultipleWindows(true)
        settings.setGeolocationEnabled(false)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true

        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Subframe navigations are not checked by inspect; returning true blocks any
                // scheme outside the list, including a missing scheme, because null is not in the
                // set.
                if (!request.isForMainFrame) {
                    val scheme = request.url.scheme?.lowercase()
                    return scheme !in setOf("https", "about", "data", "blob")
                }
                val inspected = BrowserUrlPolicy.inspect(request.url.toString())
                if (inspected == null) {
                    notice = "已阻止非 HTTPS 链接。请留在课程网页，或用系统浏览器访问课程。"
                    return true
                }
                if (inspected.isPdf) {
                    offerExternal(inspected.url, isPdf = true)
                    return true
                }
                // false lets the WebView load the accepted main-frame URL itself.
                return false
            }

            // Second gate for navigations that skip shouldOverrideUrlLoading, such as redirects
            // and direct loadUrl calls; the load is stopped as soon as it starts if inspect
            // rejects it or it is a PDF.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                val inspected = BrowserUrlPolicy.inspect(url)
                if (inspected == null || inspected.isPdf) {
                    view.stopLoading()
                    if (inspected?.isPdf == true) {
                        offerExternal(inspected.url, isPdf = true)
                    } else {
                        pageError = "已阻止不安全的网页跳转。只支持 HTTPS 网页。"
                    }
                    return
                }
                currentUrl = inspected.url
                // Placeholder until onReceivedTitle delivers the real title; the error is cleared
                // and progress reset so the bar reappears for the new page.
                pageTitle = "正在加载网页"
                pageError = null
                loadingProgress = 0
                canGoBack = view.canGoBack()
            }

            // Keeps currentUrl in step with back or forward moves and in-page history changes,
            // skipping rejected or PDF entries so currentUrl only ever holds an accepted page.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                BrowserUrlPolicy.inspect(url)?.takeIf { !it.isPdf }?.let { currentUrl = it.url }
                canGoBack = view.canGoBack()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                canGoBack = view.canGoBack()
                // Forcing 100 hides the progress bar even if onProgressChanged never reported
                // completion.
                loadingProgress = 100
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Failed subresources such as images or scripts are ignored; only a failed main
                // document replaces the page with the overlay.
                if (request.isForMainFrame) {
                    pageError = "网页加载失败。请检查网络后重试，也可以使用系统浏览器打开。"
                    loadingProgress = 100
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                // Redirect and success codes pass; for example a main-frame 404 shows the overlay
                // with the code in its text, while a 404 on an image is ignored.
                if (request.isForMainFrame && response.statusCode >= 400) {
                    pageError = "网站暂时未能提供此页面（HTTP ${response.statusCode}）。可以稍后重试或用系统浏览器打开。"
                    loadingProgress = 100
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Every certificate error cancels the load, with no way to continue past it.
                handler.cancel()
                pageError = "网站安全证书验证失败，已停止加载。请稍后重试。"
                loadingProgress = 100
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                loadingProgress = newProgress
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                // A blank or missing page title falls back to courseTitle.
                pageTitle = title?.takeIf { it.isNotBlank() } ?: courseTitle
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // Only one custom view is kept; a second request is declined at once by telling
                // the WebView it was hidden.
                if (fullScreenView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                fullScreenCallback = callback
                // Setting this state switches BrowserScreen into its full-screen branch; system
                // bars are hidden but can be revealed briefly with a swipe.
                fullScreenView = view
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    hide(WindowInsetsCompat.Type.systemBars())
                }
            }

            override fun onHideCustomView() { leaveFullScreen() }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Every camera and microphone request is denied, and the user is pointed to the
                // system browser.
                request.deny()
                notice = "课程网页没有麦克风和摄像头权限。若需网页录音，请使用系统浏览器并自行选择授权。"
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Denies location and does not retain the decision, so the page may ask again.
                callback.invoke(origin, false, false)
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // The target URL of the new window is not available here, so the offer opens the
                // current page instead; windows the page opens without a user gesture are dropped
                // silently.
                if (isUserGesture) {
                    externalRequest = ExternalRequest(
                        url = currentUrl,
                        message = "此网站需要打开新窗口。可在系统浏览器打开当前课程，再点击这个链接。"
                    )
                }
                // false means no window was created, so the page gets no child WebView.
                return false
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // The callback must be answered even when no chooser is shown; passing null
                // reports a cancelled selection so the page can try again later.
                filePathCallback.onReceiveValue(null)
                notice = "如需向网站上传文件，请使用系统浏览器打开课程。"
                return true
            }
        }

        // Downloads never start in the app; every file, PDF or not, becomes an external offer and
        // differs only in the dialog text.
        setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            offerExternal(url, BrowserUrlPolicy.isPdfDownload(url, mimeType, contentDisposition))
        }
    }

    private fun offerExternal(url: String, isPdf: Boolean) {
        // Re-checks the URL because download links arrive unchecked; a rejected one only produces
        // a notice.
        val safeUrl = BrowserUrlPolicy.inspect(url)
        if (safeUrl == null) {
            notice = "这个文件链接不能安全打开。请返回课程网页继续学习。"
            return
        }
        externalRequest = ExternalRequest(
            safeUrl.url,
            if (isPdf) {
                "这是 PDF 讲义。应用不会自动下载；可用系统浏览器打开，或取消后继续学习网页正文。"
            } else {
                "网站提供了一个文件。应用不会自动下载；可用系统浏览器打开，或取消后继续学习。"
            }
        )
    }

    private fun openSystemBrowser(url: String) {
        // Rejected URLs are ignored silently here; callers already disable their buttons when
        // inspect returns null.
        val safeUrl = BrowserUrlPolicy.inspect(url) ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl.url)).apply {
                // CATEGORY_BROWSABLE limits the intent to activities that accept links from a
                // browser.
                addCategory(Intent.CATEGORY_BROWSABLE)
            })
        } catch (_: ActivityNotFoundException) {
            notice = "没有找到可用的系统浏览器，请先安装或启用浏览器。"
        } catch (_: SecurityException) {
            notice = "系统暂时无法打开浏览器，请稍后重试。"
        }
    }

    /**
     * Does nothing when currentUrl is rejected or a PDF; otherwise the overlay is cleared before
     * reloading, and onPageStarted resets progress.
     */
    private fun retry() {
        BrowserUrlPolicy.inspect(currentUrl)?.takeIf { !it.isPdf }?.let {
            pageError = null
            webView.loadUrl(it.url)
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun BrowserScreen() {
        // Back first leaves full screen, then steps back through web history, and only then closes
        // the activity.
        BackHandler(enabled = true) {
            when {
                fullScreenView != null -> leaveFullScreen()
                webView.canGoBack() -> webView.goBack()
                else -> finish()
            }
        }

        val customView = fullScreenView
        if (customView != null) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                // The factory detaches the view from any previous host first, because a View that
                // still has a parent throws when it is added again.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = {
                        (customView.parent as? ViewGroup)?.removeView(customView)
                        customView
                    }
                )
                TextButton(
                    onClick = ::leaveFullScreen,
                    modifier = Modifier.align(Alignment.TopEnd).padding(12.dp)
                ) { Text("退出全屏") }
            }
        } else {
            Scaffold(
                topBar = {
                    Column {
                        TopAppBar(
                            title = {
                                Text(
                                    text = courseTitle,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false
                                )
                            },
                            navigationIcon = {
                                TextButton(onClick = { finish() }) { Text("返回") }
                            },
                            actions = {
                                IconButton(
                                    onClick = { openSystemBrowser(currentUrl) },
                                    enabled = BrowserUrlPolicy.inspect(currentUrl) != null
                                ) { Text("↗", style = MaterialTheme.typography.titleMedium) }
                            }
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Reads the mirrored canGoBack state rather than the WebView so the
                            // button enables and disables on recomposition.
                            IconButton(onClick = { webView.goBack() }, enabled = canGoBack) {
                                Text("‹", style = MaterialTheme.typography.titleLarge)
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = pageTitle.ifBlank { "官方网站" },
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // Shows the host of the current page, or nothing when inspect
                                // rejects currentUrl.
                                Text(
                                    text = BrowserUrlPolicy.inspect(currentUrl)?.host.orEmpty(),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // A null inspection makes `?.isPdf == false` evaluate to false, so
                            // retry is enabled only for an accepted non-PDF URL.
                            IconButton(
                                onClick = ::retry,
                                enabled = BrowserUrlPolicy.inspect(currentUrl)?.isPdf == false
                            ) { Text("↻", style = MaterialTheme.typography.titleLarge) }
                        }
                        // Hidden at 100 and while the error overlay is up; for example progress 40
                        // with no error draws a bar 0.4 wide.
                        if (loadingProgress < 100 && pageError == null) {
                            LinearProgressIndicator(
                                progress = { loadingProgress / 100f },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            ) { padding ->
                Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                    // Same reuse of the one WebView as in the full-screen branch; returning from
                    // full screen re-attaches it here with its page and history intact.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = {
                            (webView.parent as? ViewGroup)?.removeView(webView)
                            webView
                        }
                    )
                    // The opaque surface background covers the WebView completely while an error
                    // is shown.
                    pageError?.let { message ->
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MaterialTheme.colorScheme.surface)
                                .padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(message)
                            Row(
                                modifier = Modifier.padding(top = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // No retry for PDFs or rejected URLs, since retry would do nothing
                                // for them.
                                if (BrowserUrlPolicy.inspect(currentUrl)?.isPdf == false) {
                                    Button(onClick = ::retry) { Text("重试") }
                                }
                                TextButton(
                                    onClick = { openSystemBrowser(currentUrl) },
                                    enabled = BrowserUrlPolicy.inspect(currentUrl) != null
                                ) { Text("用系统浏览器打开") }
                            }
                            // Finishes the activity, returning to whatever screen launched it.
                            TextButton(onClick = { finish() }) { Text("返回课程网页") }
                        }
                    }
                }
            }
        }

        // Nothing opens externally until the user confirms; dismissing or choosing to stay clears
        // the request.
        externalRequest?.let { request ->
            AlertDialog(
                onDismissRequest = { externalRequest = null },
                title = { Text("打开系统浏览器") },
                text = { Text(request.message) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            externalRequest = null
                            openSystemBrowser(request.url)
                        }
                    ) { Text("打开") }
                },
                dismissButton = {
                    TextButton(onClick = { externalRequest = null }) { Text("留在网页") }
                }
            )
        }
        // Independent of the external dialog, so a notice and an offer can both be on screen.
        notice?.let { message ->
            AlertDialog(
                onDismissRequest = { notice = null },
                title = { Text("提示") },
                text = { Text(message) },
                confirmButton = { TextButton(onClick = { notice = null }) { Text("好") } }
            )
        }
    }

    /**
     * Stores the URL, title and WebView history that onCreate reads back, with the saved URL
     * taking precedence over the intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_URL, currentUrl)
        outState.putString(STATE_TITLE, pageTitle)
        outState.putBundle(STATE_WEB, Bundle().also(webView::saveState))
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Full screen is left first so the custom view's callback is completed before the WebView
        // pauses.
        leaveFullScreen()
        // The script pauses any audio or video still playing before the WebView itself is paused.
        webView.evaluateJavascript(
            "document.querySelectorAll('audio,video').forEach(function(m){m.pause();});",
            null
        )
        webView.onPause()
        // pauseTimers pauses JavaScript timers for every WebView in the process, so onResume must
        // call resumeTimers to undo it.
        webView.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Guards the case where onCreate failed before the WebView was assigned.
        if (::webView.isInitialized) {
            webView.onResume()
            webView.resumeTimers()
        }
    }

    override fun onDestroy() {
        // Leaves full screen, detaches the WebView and clears the chrome client before destroy, so
        // no callback reaches the finishing activity.
        leaveFullScreen()
        webView.stopLoading()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.webChromeClient = null
        webView.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }

    private fun leaveFullScreen() {
        // The field is cleared before the callback is invoked, so a nested leaveFullScreen call,
        // for example through onHideCustomView, finds nothing and the WebView is notified only
        // once.
        val callback = fullScreenCallback
        fullScreenCallback = null
        fullScreenView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        fullScreenView = null
        // System bars are shown on every call, even when no custom view was active, as from
        // onPause or onDestroy.
        WindowCompat.getInsetsController(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
        callback?.onCustomViewHidden()
    }

    /**
     * Pairs the URL the dialog will open with the text explaining why.
     */
    private data class ExternalRequest(val url: String, val message: String)

    companion object {
        private const val EXTRA_TITLE = "com.zensanex.dailyprogress.web.TITLE"
        private const val EXTRA_URL = "com.zensanex.dailyprogress.web.URL"
        private const val STATE_URL = "browser_url"
        private const val STATE_TITLE = "browser_title"
        private const val STATE_WEB = "browser_history"

        /**
         * Starts the activity with a course title and starting URL; both are checked again in
         * onCreate, where a blank title falls back to the default and a rejected URL shows the
         * error overlay.
         */
        fun intent(context: Context, title: String, url: String): Intent =
            Intent(context, CourseBrowserActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url)
    }
}
