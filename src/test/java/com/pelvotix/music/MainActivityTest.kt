/*
 * Robolectric tests of MainActivity that drive it without loading real pages. start builds and
 * sets up the activity, calling goOnline first if asked. Each test then calls the WebViewClient,
 * the WebChromeClient or the views directly and reads back what the WebView shadow recorded, such
 * as the last loaded URL or the last evaluated script. request supplies hand-made
 * WebResourceRequest values, and harborSignIn replays the login page finishing with a chosen
 * script result. Saved sign-in data lives in the preferences that authPrefs opens, and Robolectric
 * gives each test a fresh application, so connectivity and preferences do not carry over from one
 * test to the next.
 */
package com.pelvotix.music

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.zzam
import com.google.android.gms.cast.zzao
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

const val MUSIC_URL = "https://appassets.androidplatform.net/assets/music/music-index.html"
const val LOGIN_URL = "https://harbor-music.example/music-auth/login.html"

/**
 * Gives the active network the INTERNET capability in the ConnectivityManager shadow; tests that
 * skip this start with no connection, as the offline tests show.
 */
fun goOnline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(online: Boolean): MainActivity {
        if (online) goOnline()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)
    private val MainActivity.webView get() = view<WebView>(R.id.webView)
    /**
     * The WebViewClient the activity installed, read from the shadow so that tests can call its
     * callbacks directly.
     */
    private val MainActivity.client get() = shadowOf(webView).webViewClient

    /**
     * Every request is a header-less GET that is not a redirect; only the URL and the main-frame
     * flag vary.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Runs the page-finished callback for the login page, then passes the result to the callback
     * left by the last evaluateJavascript call, or delivers nothing if no script ran;
     * evaluateJavascript reports a string as a JSON string literal, which is why callers wrap
     * their JSON in JSONObject.quote.
     */
    private fun MainActivity.harborSignIn(result: String?) {
        client.onPageFinished(webView, LOGIN_URL)
        shadowOf(webView).lastEvaluatedJavascriptCallback?.onReceiveValue(result)
    }

    /**
     * The file that sign-in writes to and that the AndroidAuth bridge reads, as the tests below
     * show.
     */
    private fun MainActivity.authPrefs() = getSharedPreferences("align_music_auth", Context.MODE_PRIVATE)

    @Test
    fun startOnlineLoadsMusicPage() {
        val activity = start(online = true)
        assertEquals(MUSIC_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.noInternetLayout).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.lockOverlay).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.lockButton).visibility)
    }

    @Test
    fun startOfflineShowsOfflineScreenAndRetryWaitsForNetwork() {
        val activity = start(online = false)
        val offline = activity.view<View>(R.id.noInternetLayout)
        val retry = activity.view<View>(R.id.btnRetry)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, activity.webView.visibility)

        // A retry while still offline keeps the offline screen and loads nothing, so the last
        // loaded URL stays null.
        retry.performClick()
        assertEquals(View.VISIBLE, offline.visibility)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        goOnline()
        retry.performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(MUSIC_URL, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun onlyMainFrameErrorShowsOfflineScreen() {
        val activity = start(online = true)
        activity.client.onReceivedError(activity.webView, request("$MUSIC_URL/cover.png", mainFrame = false), null)
        assertEquals(View.VISIBLE, activity.webView.visibility)

        // The checks run after onPageFinished, so they hold whether the switch to the offline
        // screen happens at the error or at the finish.
        activity.client.onReceivedError(activity.webView, request(MUSIC_URL), null)
        activity.client.onPageFinished(activity.webView, MUSIC_URL)
        assertEquals(View.GONE, activity.webView.visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.noInternetLayout).visibility)
    }

    @Test
    fun systemBarInsetsPadRootView() {
        val root = start(online = true).view<View>(R.id.main)
        // Insets.of takes left, top, right and bottom, so each padding should equal the matching
        // inset.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(listOf(1, 2, 3, 4), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun castContextCarriesProviderOptions() {
        // Reads the activity's private castContext field by reflection and checks the receiver
        // application id in its options.
        val castContext = ReflectionHelpers.getField<CastContext>(start(online = true), "castContext")
        assertEquals("CC1AD845", castContext.castOptions.receiverApplicationId)
    }

    @Test
    fun castParcelablesRoundTrip() {
        val original = zzao(zzam(1f, 2f, 3f), zzam(4f, 5f, 6f))
        val parcel = Parcel.obtain()
        original.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so it is rewound to 0 before CREATOR reads the
        // same bytes back; the second check changes only the last float, from 6 to 7, and expects
        // the two objects to differ.
        parcel.setDataPosition(0)
        assertEquals(original, zzao.CREATOR.createFromParcel(parcel))
        assertFalse(original == zzao(zzam(1f, 2f, 3f), zzam(4f, 5f, 7f)))
    }

    @Test
    fun musicPageIsServedFromAssets() {
        val activity = start(online = true)
        // The music URL is answered from the app's assets with a page that calls the AndroidAuth
        // bridge; the login URL gets null, so the WebView would fetch it over the network.
        val page = activity.client.shouldInterceptRequest(activity.webView, request(MUSIC_URL))
        assertTrue(page!!.data.bufferedReader().readText().contains("AndroidAuth.getAuth()"))
        assertNull(activity.client.shouldInterceptRequest(activity.webView, request(LOGIN_URL)))
    }

    @Test
    fun harborSignInIsSavedAndMusicPageReloaded() {
        // Started offline, so the only URL recorded later is the reload after sign-in.
        val activity = start(online = false)
        val navigation = listOf(MUSIC_URL, "https://harbor-music.example/music-auth/done.html", "https://other.example/")
            .map { activity.client.shouldOverrideUrlLoading(activity.webView, request(it)) }
        // false keeps the music page and the login host inside the WebView; true, for the other
        // host, means the WebView does not load it itself.
        assertEquals(listOf(false, false, true), navigation)
        activity.harborSignIn(JSONObject.quote("""{"token":"t-1","user":"ana"}"""))
        assertEquals(mapOf("musicToken" to "t-1", "musicUser" to "ana"), activity.authPrefs().all)
        assertEquals(MUSIC_URL, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun harborCaptureSavesNothingWithoutToken() {
        val activity = start(online = false)
        activity.client.onPageFinished(activity.webView, MUSIC_URL)
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)

        // An empty token is ignored without an error, while unquoted JSON as the result makes the
        // activity log an error under AUTH; neither case saves anything or reloads the page.
        activity.harborSignIn(JSONObject.quote("""{"token":"","user":"ana"}"""))
        assertTrue(ShadowLog.getLogsForTag("AUTH").none { it.type == Log.ERROR })
        activity.harborSignIn("""{"token":"t-1","user":"ana"}""")
        assertTrue(ShadowLog.getLogsForTag("AUTH").any { it.type == Log.ERROR })
        assertTrue(activity.authPrefs().all.isEmpty())
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun bridgeReturnsSavedAuth() {
        val activity = start(online = true)
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidAuth")
        // getMethod finds only public methods, and setAccessible lets the call go through even
        // when the bridge's own class is not public.
        val getAuth = bridge.javaClass.getMethod("getAuth").apply { isAccessible = true }
        assertEquals("""{"token":"","user":""}""", getAuth.invoke(bridge))

        // apply updates the in-memory preferences at once, so the very next getAuth call already
        // sees the new values.
        activity.authPrefs().edit().putString("musicToken", "t-1").putString("musicUser", "ana").apply()
        assertEquals("""{"token":"t-1","user":"ana"}""", getAuth.invoke(bridge))
    }

    @Test
    fun holdingUnlockUnlocksAndEarlyReleaseKeepsLock() {
        val activity = start(online = true)
        val overlay = activity.view<View>(R.id.lockOverlay)
        val lock = activity.view<View>(R.id.lockButton)
        val unlock = activity.view<View>(R.id.unlockButton)
        fun touch(action: Int) = unlock.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

        lock.performClick()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.GONE, lock.visibility)

        touch(MotionEvent.ACTION_DOWN)
        // A 1000 ms hold dims the button without unlocking, and releasing restores full alpha; a
        // fresh 1850 ms hold unlocks, so the hold that is needed lies between these two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(unlock.alpha < 1f)
        touch(MotionEvent.ACTION_UP)
        assertEquals(1f, unlock.alpha)
        assertEquals(View.VISIBLE, overlay.visibility)

        touch(MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1850))
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(View.VISIBLE, lock.visibility)
    }

    @Test
    fun backGoesBackInHistoryThenNeedsSecondPressWithinTwoSeconds() {
        val activity = start(online = true)
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // 2001 ms is just past the two-second window, so the next press counts as a first press
        // again, and only the press right after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun progressBarShowsWhileLoading() {
        val activity = start(online = true)
        val progress = activity.view<View>(R.id.progressBar)
        val chrome = shadowOf(activity.webView).webChromeClient
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, progress.visibility)
        // Progress below 100 shows the bar again, and onPageFinished hides it even though no 100
        // was reported.
        chrome.onProgressChanged(activity.webView, 40)
        activity.client.onPageFinished(activity.webView, MUSIC_URL)
        assertEquals(View.GONE, progress.visibility)
    }
}
