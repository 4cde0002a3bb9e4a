/*
 * Declares an empty class that has no members or behaviour.
 */
package com.pelvotix.music.webview

class WebViewManager
