package net.tormetia.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * The shell: a full-screen WebView on the site, the splash over it until the page has loaded, and
 * the bridge between the page and [PlaybackHub] both ways.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val splash = SplashView(this)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Links to the site's own hosts stay in the WebView; any other goes to the system.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (request.url.host in allowedHosts) return false
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) = splash.dismiss()
            }
            addJavascriptInterface(FKNative(), "FKNative")
        }
        setContentView(FrameLayout(this).apply {
            addView(web)
            addView(splash)
        })
        splash.start()

        PlaybackHub.sink = { js -> web.evaluateJavascript(js, null) }
        // Its onCreate hands the player to the hub, which runs the commands the page sends.
        startService(Intent(this, PlaybackService::class.java))
        web.loadUrl(BuildConfig.SITE_URL)
    }

    override fun onDestroy() {
        PlaybackHub.sink = null
        web.destroy()
        super.onDestroy()
    }

    private companion object {
        val allowedHosts = BuildConfig.ALLOWED_HOSTS.split(',').map { it.trim() }
    }
}

/** The page's handle on the player, named `FKNative` in its window: PlaybackHub's commands one to one. */
class FKNative {
    @JavascriptInterface fun setQueue(json: String) = PlaybackHub.setQueue(json)
    @JavascriptInterface fun syncQueue(json: String) = PlaybackHub.syncQueue(json)
    @JavascriptInterface fun appendItems(json: String) = PlaybackHub.appendItems(json)
    @JavascriptInterface fun skipToId(id: String, positionMs: Long, play: Boolean) = PlaybackHub.skipToId(id, positionMs, play)
    @JavascriptInterface fun play() = PlaybackHub.play()
    @JavascriptInterface fun pause() = PlaybackHub.pause()
    @JavascriptInterface fun seekTo(ms: Long) = PlaybackHub.seekTo(ms)
    @JavascriptInterface fun next() = PlaybackHub.next()
    @JavascriptInterface fun previous() = PlaybackHub.previous()
    @JavascriptInterface fun stop() = PlaybackHub.stop()
    @JavascriptInterface fun setRepeat(mode: String) = PlaybackHub.setRepeat(mode)
    @JavascriptInterface fun setTopUp(enabled: Boolean, url: String) = PlaybackHub.setTopUp(enabled, url)
    @JavascriptInterface fun getState() = PlaybackHub.lastState
}
