package app.beam.share

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class StartTest {
    private val app = App()

    @After fun close() = app.close()

    @Test fun screenLoadsThePageAndGetsTheState() {
        assertEquals("https://appassets.androidplatform.net/assets/web/index.html", shadowOf(app.web).lastLoadedUrl)
        val state = app.pushed()!!
        assertEquals(app.engine.me.id, state.getJSONObject("me").getString("id"))
        assertTrue(state.has("addresses"))
        // The page itself is served from the assets by the app's own client.
        val page = app.web.webViewClient.shouldInterceptRequest(app.web, object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://appassets.androidplatform.net/assets/web/index.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!
        assertTrue(page.data.readBytes().decodeToString().contains("__beam"))
        assertEquals(app.engine.me.name, app.state().getJSONObject("me").getString("name"))
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS),
            app.askedAtStart!!.getStringArrayExtra(PERMISSION_NAMES)!!.toList())
    }
}
