/*
 * Runs as a JUnit test with no assertions, so it passes whenever startup does not throw, and its
 * results appear only on standard output.
 */
package com.pelvotix.music

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does, on an online device, and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        goOnline()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        for ((name, id) in listOf("webView" to R.id.webView, "noInternetLayout" to R.id.noInternetLayout,
                "lockOverlay" to R.id.lockOverlay, "lockButton" to R.id.lockButton)) {
            // Only VISIBLE counts as visible, so a view that is INVISIBLE or GONE prints hidden.
            val shown = activity.findViewById<View>(id).visibility == View.VISIBLE
            println("$name: " + if (shown) "visible" else "hidden")
        }
    }
}
