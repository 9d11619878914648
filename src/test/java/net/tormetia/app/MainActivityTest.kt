/*
 * Runs MainActivity under Robolectric and checks what onCreate sets up: the site loaded under the
 * splash and the service started, the host routing in its WebViewClient, and the FKNative bridge
 * both ways. Each test gets a new activity, so these fields reach into the tree it built: the
 * FrameLayout, the WebView added first and the SplashView stacked over it. The service is created
 * only where the hub's player is needed.
 */
package net.tormetia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create through resume, so the URL load and the startService call have already
     * happened.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val root = activity.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val web = root.getChildAt(0) as WebView
    private val service = Robolectric.buildService(PlaybackService::class.java)

    @After fun destroy() {
        service.destroy()
        // The bridge test destroys the activity itself, and this check keeps it from being
        // destroyed twice.
        if (!activity.get().isDestroyed) activity.destroy()
    }

    @Test fun launchLoadsTheSiteUnderTheSplashAndStartsPlayback() {
        val splash = root.getChildAt(1) as SplashView
        assertEquals(BuildConfig.SITE_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(PlaybackService::class.java.name, shadowOf(activity.get()).nextStartedService.component!!.className)

        // The shadow WebView loads nothing, so the page's finish is delivered by hand.
        shadowOf(web).webViewClient.onPageFinished(web, BuildConfig.SITE_URL)
        // The splash's own minimum hold and fade take at most 2.15 s; its 7 s watchdog has not fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200))
        assertNull(splash.parent)
    }

    private fun click(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test fun siteLinksStayAndOthersGoToTheSystem() {
        // The test expects this host to be in BuildConfig.ALLOWED_HOSTS: false keeps the link in
        // the WebView and starts no activity.
        assertFalse(click("https://partner-site.example/album/7"))
        assertNull(shadowOf(activity.get()).nextStartedActivity)

        assertTrue(click("https://elsewhere.example/page"))
        val sent = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://elsewhere.example/page", sent.dataString)
        assertEquals(BuildConfig.SITE_URL, shadowOf(web).lastLoadedUrl)
    }

    @Test fun thePageCommandsThePlayerAndHearsItsEvents() {
        service.create()
        val bridge = shadowOf(web).getJavascriptInterface("FKNative") as FKNative
        bridge.setQueue(queue("a", "b"))
        idle()
        assertEquals(listOf("a", "b"), ids(hubPlayer()))
        assertEquals("[\"a\",\"b\"]", JSONObject(bridge.getState()).getJSONArray("ids").toString())

        // The sink set in onCreate passed the hub's state event to evaluateJavascript; the &&
        // guard makes the call do nothing until the page defines FKNativeEmit.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("window.FKNativeEmit&&window.FKNativeEmit(\"state\","))
        activity.destroy()
        assertNull(PlaybackHub.sink)
    }
}
