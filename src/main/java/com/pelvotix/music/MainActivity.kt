/*
 * Hosts a music web page, served from the app's assets, inside a WebView, with a remote login page
 * in the same WebView. After a login page finishes loading, its localStorage token is copied into
 * SharedPreferences and handed back to pages through a JavaScript bridge. onCreate binds the
 * views, then setupWebView configures asset serving, cookies and the clients and starts the first
 * load, then setupScreenLock wires a lock overlay that unlocks on a long hold. The flag
 * mainFrameLoadFailed is shared by the WebView callbacks: page start clears it, a main-frame error
 * sets it, and page finish reads it to choose between the WebView and the offline layout.
 */
package com.pelvotix.music

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.RenderEffect
import android.graphics.Shader
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import com.google.android.gms.cast.framework.CastContext
import org.json.JSONObject
import org.json.JSONTokener

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {

    /**
     * All lateinit views are bound in onCreate before setupWebView and setupScreenLock run; both
     * use them, so reading any of them earlier throws.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var noInternetLayout: LinearLayout
    private lateinit var btnRetry: Button
    private lateinit var lockOverlay: FrameLayout
    private lateinit var lockButton: Button
    internal lateinit var unlockButton: Button
    /**
     * Holds musicToken and musicUser, written after a login page finishes and read back by
     * AndroidAuthBridge.getAuth.
     */
    private lateinit var authPrefs: SharedPreferences
    private lateinit var castContext: CastContext

    /**
     * True for 2000 ms after a back press that found no WebView history; a second press inside
     * that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Keeps onPageFinished from showing the WebView again over the offline layout after the main
     * frame failed.
     */
    private var mainFrameLoadFailed = false

    /**
     * Lives on the WebViewAssetLoader default host, so the "/assets/" handler serves it from the
     * app's assets as music/music-index.html rather than from the network.
     */
    private val musicUrl =
        "https://appassets.androidplatform.net/assets/music/music-index.html"
    /**
     * Matched exactly in shouldOverrideUrlLoading, so a query string or fragment makes it a
     * different URL.
     */
    private val loginUrl =
        "https://harbor-music.example/music-auth/login.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        webView = requireNotNull(findViewById<WebView>(R.id.webView)) { "webView missing" }
        progressBar = requireNotNull(findViewById<ProgressBar>(R.id.progressBar)) { "progressBar missing" }
        noInternetLayout = requireNotNull(findViewById<LinearLayout>(R.id.noInternetLayout)) { "noInternetLayout missing" }
        btnRetry = requireNotNull(findViewById<Button>(R.id.btnRetry)) { "btnRetry missing" }
        lockOverlay = requireNotNull(findViewById<FrameLayout>(R.id.lockOverlay)) { "lockOverlay missing" }
        lockButton = requireNotNull(findViewById<Button>(R.id.lockButton)) { "lockButton missing" }
        unlockButton = requireNotNull(findViewById<Button>(R.id.unlockButton)) { "unlockButton missing" }
        authPrefs = getSharedPreferences("align_music_auth", MODE_PRIVATE)
        castContext = CastContext.getSharedInstance(this)

        // setupWebView may begin loading at once, so the views it touches must already be bound
        // above.
        setupWebView()
        setupScreenLock()

        // Retry only acts when a network with internet capability exists; otherwise the offline
        // layout stays as it is.
        btnRetry.setOnClickListener {
            if (hasInternet()) {
                noInternetLayout.visibility = View.GONE
                webView.visibility = View.VISIBLE
                webView.loadUrl(musicUrl)
            }
        }

        // WebView history is used first; the two-press exit applies only when there is no page to
        // go back to.
        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) {
                webView.goBack()
                return@addCallback
            }
            if (doubleBackToExitPressedOnce) {
                finish()
                return@addCallback
            }

            doubleBackToExitPressedOnce = true
            Toast.makeText(this@MainActivity, "Press back again to exit", Toast.LENGTH_SHORT).show()
            // Clears the flag after 2000 ms, so two presses 1.5 s apart exit, while presses 2.5 s
            // apart show the toast again.
            Handler(Looper.getMainLooper()).postDelayed(
                { doubleBackToExitPressedOnce = false },
                2000
            )
        }

        // Edge-to-edge drawing puts content behind the system bars, so the root is padded by their
        // insets; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }
    }

    private fun setupScreenLock() {
        lockButton.setOnClickListener {
            setScreenLocked(true)
        }

        val handler = Handler(Looper.getMainLooper())
        // Captured locals shared by the touch listener and the runnable; both run on the main
        // thread, so no locking is needed.
        var pressStart = 0L
        var pressed = false

        // Unlocks once the button has been held long enough
        val updateProgress = object : Runnable {
            override fun run() {
                if (!pressed) return

                val pressedDuration = System.currentTimeMillis() - pressStart
                // Alpha is 0.54 plus the held time over 1800, capped at 0.18: at 180 ms it is
                // 0.64, and from 324 ms onward it stays at 0.72.
                unlockButton.alpha = 0.54f + (pressedDuration / 1800f).coerceAtMost(0.18f)

                // At 1800 ms of holding, the screen unlocks and the runnable stops posting itself;
                // alpha is reset to 1 only by the later ACTION_UP or ACTION_CANCEL.
                if (pressedDuration >= 1800L) {
                    setScreenLocked(false)
                    return
                }

                // Reposting every 16 ms gives about one update per frame at 60 Hz.
                handler.postDelayed(this, 16)
            }
        }

        unlockButton.setOnTouchListener { _, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    pressed = true
                    pressStart = System.currentTimeMillis()
                    handler.post(updateProgress)
                }

                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    pressed = false
                    handler.removeCallbacks(updateProgress)
                    unlockButton.alpha = 1f
                }
            }
            // Consuming every event means the button's normal click handling never runs; unlocking
            // happens only through the hold loop.
            true
        }
    }

    // ---------------- WEBVIEW ----------------

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {

        // Requests under "/assets/" on the loader's default host are served from the app's assets;
        // for any other URL the loader returns null and the WebView loads it normally.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler(
                "/assets/",
                WebViewAssetLoader.AssetsPathHandler(this)
            )
            .build()

        // Remote debugging is on only when the app is built with the debuggable flag.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        // Pages see the bridge as window.AndroidAuth; WebView calls its annotated methods on a
        // background thread, not the main thread.
        webView.addJavascriptInterface(AndroidAuthBridge(), "AndroidAuth")

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance()
            .setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {

            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true

            javaScriptCanOpenWindowsAutomatically = true
            // Lets the page start audio without a tap.
            mediaPlaybackRequiresUserGesture = false

            cacheMode = WebSettings.LOAD_DEFAULT

            useWideViewPort = true
            loadWithOverviewMode = true

            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)

            loadsImagesAutomatically = true
            mixedContentMode =
                WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(
                view: WebView,
                newProgress: Int
            ) {
                // The bar stays visible for any progress below 100.
                progressBar.visibility =
                    if (newProgress == 100)
                        View.GONE
                    else
                        View.VISIBLE
            }
        }

        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                // Reset on each navigation so that an earlier failure does not hide a later page
                // that loads successfully.
                mainFrameLoadFailed = false

                Log.d("WEBVIEW", "Started: $url")
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {

                // A null request returns false, which lets the WebView load it itself.
                val url = request?.url?.toString() ?: return false

                // The login page is loaded inside the WebView as well
                if (url == loginUrl) {
                    return false
                }

                // Returning true cancels the navigation without opening anything else, so links to
                // any host other than the asset host and the login host do nothing.
                return !url.startsWith("https://appassets.androidplatform.net/") &&
                    !url.startsWith("https://harbor-music.example/")
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {

                // A null URL returns null, which falls back to the WebView's default loading.
                return assetLoader
                    .shouldInterceptRequest(
                        request?.url ?: return null
                    )
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {

                Log.e(
                    "WEBVIEW",
                    "URL = ${request?.url}"
                )

                Log.e(
                    "WEBVIEW",
                    "Code = ${error?.errorCode}"
                )

                Log.e(
                    "WEBVIEW",
                    "Description = ${error?.description}"
                )

                // Only main-frame errors swap in the offline layout; errors for images, scripts
                // and other subresources are only logged.
                if (request?.isForMainFrame == true) {

                    mainFrameLoadFailed = true
                    webView.visibility = View.GONE
                    noInternetLayout.visibility =
                        View.VISIBLE
                }
            }

            override fun onPageFinished(
                view: WebView?,
                url: String?
            ) {

                Log.d(
                    "AUTH",
                    "Page finished: $url"
                )

                super.onPageFinished(view, url)

                progressBar.visibility = View.GONE

                if (!mainFrameLoadFailed) {
                    webView.visibility = View.VISIBLE

                    noInternetLayout.visibility =
                        View.GONE
                }

                // Runs after every page on the login host finishes, not only the login page, and
                // reads what that page stored in localStorage.
                if (
                    url?.startsWith("https://harbor-music.example/") == true &&
                    view != null
                ) {
                    // evaluateJavascript hands back its result JSON-encoded, so the string from
                    // JSON.stringify arrives as a quoted JSON literal; JSONTokener unwraps it to a
                    // String, and JSONObject then parses the inner object.
                    view.evaluateJavascript(
                        """
                        JSON.stringify({
                            token: localStorage.getItem("musicToken") || "",
                            user: localStorage.getItem("musicUser") || ""
                        })
                        """.trimIndent()
                    ) { rawPayload ->
                        try {
                            val payload = JSONTokener(rawPayload).nextValue() as? String
                                ?: throw IllegalStateException("Unexpected JavaScript result")
                            val authData = JSONObject(payload)
                            val token = authData.optString("token", "")
                            val user = authData.optString("user", "")
                            // An empty token saves nothing and leaves the login page in place.
                            // Once a token is saved, the WebView navigates to musicUrl, which is
                            // on the asset host, so this branch does not run again.
                            if (token.isNotEmpty()) {
                                // apply updates the in-memory preferences at once and writes to
                                // disk later, so getAuth sees the new token immediately.
                                authPrefs.edit()
                                    .putString("musicToken", token)
                                    .putString("musicUser", user)
                                    .apply()
                                Log.d("AUTH", "Harbor login saved successfully")
                                view.loadUrl(musicUrl)
                            } else {
                                Log.d("AUTH", "No musicToken found")
                            }
                        } catch (error: Exception) {
                            // A non-string result or malformed JSON ends here and is only logged;
                            // the page stays where it is.
                            Log.e("AUTH", "Unable to capture Harbor login", error)
                        }
                    }
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {

                Log.e(
                    "WEBVIEW",
                    "HTTP ${errorResponse?.statusCode}"
                )
            }
        }

        webView.resumeTimers()
        webView.onResume()

        // Without a network, the offline layout is shown instead, and btnRetry is the only way to
        // start the first load.
        if (hasInternet()) {

            webView.loadUrl(musicUrl)

        } else {

            webView.visibility = View.GONE
            noInternetLayout.visibility =
                View.VISIBLE
        }
    }

    /**
     * Locking shows the overlay, hides the lock button and, on Android 12 (API 31) and later,
     * blurs the WebView with radius 8; unlocking reverses all three. Earlier versions get the
     * overlay without the blur.
     */
    internal fun setScreenLocked(locked: Boolean) {
        lockOverlay.visibility = if (locked) View.VISIBLE else View.GONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            webView.setRenderEffect(
                if (locked) {
                    RenderEffect.createBlurEffect(8f, 8f, Shader.TileMode.CLAMP)
                } else {
                    null
                }
            )
        }
        lockButton.visibility = if (locked) View.GONE else View.VISIBLE
    }

    /**
     * True only when there is an active network whose capabilities include INTERNET; a null
     * network or null capabilities gives false, and actual reachability is not tested.
     */
    private fun hasInternet(): Boolean {

        val cm =
            getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager

        val network =
            cm.activeNetwork ?: return false

        val caps =
            cm.getNetworkCapabilities(network)
                ?: return false

        return caps.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        )
    }

    /**
     * getAuth returns a JSON object string with token and user, each an empty string when nothing
     * has been saved, for example {"token":"","user":""}.
     */
    private inner class AndroidAuthBridge {
        @JavascriptInterface
        fun getAuth(): String {
            val token = authPrefs.getString("musicToken", "") ?: ""
            val user = authPrefs.getString("musicUser", "") ?: ""
            return JSONObject()
                .put("token", token)
                .put("user", user)
                .toString()
        }
    }
}
