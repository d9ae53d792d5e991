package xyz.dalrinix.app

import android.app.NotificationManager
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2, 3 and 14: the start, deep links, navigation and the message dialog. */
class AppTest : AppTestBase() {
    @Test
    fun startShowsTheWebAppWithItsBridgeAndTheOverlayUntilThePageFinishes() {
        val activity = launch()
        // The downloads notification channel must already exist right after launch.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(LegitApplication.CHANNEL_DOWNLOADS))
        val web = activity.webViews().single()
        assertEquals(BuildConfig.APP_URL, shadowOf(web).lastLoadedUrl)
        assertNotNull(activity.bridge())
        // "LEGIT" is the overlay text. It must be present before onPageFinished and gone after
        // settling.
        assertTrue("LEGIT" in activity.texts())
        val client = shadowOf(web).webViewClient
        // A sub-frame request to a path under APP_URL stays in the WebView (false). A request to
        // another host is intercepted (true), even outside the main frame.
        assertFalse(client.shouldOverrideUrlLoading(web, request("${BuildConfig.APP_URL}/my-games", mainFrame = false)))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://outro.example/x", mainFrame = false)))
        client.onPageFinished(web, BuildConfig.APP_URL)
        // The overlay is checked only after settle(1000), not immediately after onPageFinished.
        settle(1000)
        assertFalse("LEGIT" in activity.texts())
    }

    @Test
    fun onlyMainFrameFailuresShowSemConexaoAndRetryReloads() {
        val activity = launch()
        val web = activity.webViews().single()
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        fun status(code: Int) = WebResourceResponse("text/html", "utf-8", code, "status", emptyMap(), null)
        // A failing script on another host and a main-frame 404 must both leave the offline screen
        // hidden.
        client.onReceivedError(web, request("https://backend.example/app.js", mainFrame = false), error)
        client.onReceivedHttpError(web, request(BuildConfig.APP_URL), status(404))
        settle()
        assertFalse("Sem conexão" in activity.texts())

        client.onReceivedHttpError(web, request(BuildConfig.APP_URL), status(503))
        settle()
        assertTrue("Sem conexão" in activity.texts())
        // Loading about:blank first means the next assertion proves that "Tentar de novo" reloads
        // APP_URL, rather than just finding the last URL unchanged.
        web.loadUrl("about:blank")
        activity.click("Tentar de novo")
        assertFalse("Sem conexão" in activity.texts())
        assertEquals(BuildConfig.APP_URL, shadowOf(web).lastLoadedUrl)

        // A host-lookup error on the main frame shows the screen as well, separately from HTTP
        // status codes.
        client.onReceivedError(web, request(BuildConfig.APP_URL), error)
        settle()
        assertTrue("Sem conexão" in activity.texts())
    }

    @Test
    fun deepLinksOpenTheirRouteAtLaunchAndLater() {
        // "meus-jogos" loads APP_URL plus /my-games at first launch. A later "loja" intent
        // switches to STORE and loads STORE_URL's mods category.
        val controller = start(link("dalrinix://meus-jogos"))
        val activity = controller.get()
        assertEquals("${BuildConfig.APP_URL}/my-games", shadowOf(activity.webViews().single()).lastLoadedUrl)
        controller.newIntent(link("dalrinix://loja"))
        settle()
        assertEquals(AppScreen.STORE, activity.state().screen)
        assertEquals("${BuildConfig.STORE_URL}/categoria/mods-scripts?origem=apk", shadowOf(activity.webViews().single()).lastLoadedUrl)
    }

    @Test
    fun deepLinkHostsMapToScreensAndRoutes() {
        val controller = start()
        // Each link maps to a screen and rotaInicialDoApp. Host matching ignores case and accepts
        // both Portuguese and English names. "menu" and non-dalrinix URIs go to HOME with the
        // route /status. Unknown hosts open APP with no route.
        val expected = listOf(
            "dalrinix://store" to (AppScreen.STORE to null),
            "dalrinix://my-games" to (AppScreen.APP to "/my-games"),
            "DALRINIX://Downloads" to (AppScreen.APP to "/downloads"),
            "dalrinix://suporte" to (AppScreen.APP to "/support"),
            "dalrinix://support" to (AppScreen.APP to "/support"),
            "dalrinix://status" to (AppScreen.APP to "/status"),
            "dalrinix://menu" to (AppScreen.HOME to "/status"),
            "https://backend.example/app" to (AppScreen.HOME to "/status"),
            "dalrinix://desconhecido" to (AppScreen.APP to null),
        )
        for ((uri, want) in expected) {
            controller.newIntent(link(uri))
            val state = controller.get().state()
            // The uri is passed as the assertion message, so a failure names the link that mapped
            // wrongly.
            assertEquals(uri, want, state.screen to state.rotaInicialDoApp)
        }
    }

    @Test
    fun homeCardsAndBackNavigation() {
        val activity = launch(link("dalrinix://menu"))
        assertTrue(activity.texts().containsAll(listOf("Meus mods", "Loja", "Downloads e Tutoriais")))
        activity.click("Loja")
        assertEquals(AppScreen.STORE, activity.state().screen)
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(AppScreen.HOME, activity.state().screen)
        activity.click("Downloads e Tutoriais")
        assertEquals(AppScreen.DOWNLOADS, activity.state().screen)
        activity.click("Voltar")
        assertEquals(AppScreen.HOME, activity.state().screen)

        activity.click("Meus mods")
        val web = shadowOf(activity.webViews().single())
        // With canGoBack true, back calls goBack exactly once and stays on APP. With it false,
        // back leaves for HOME.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(1, web.goBackInvocations)
        assertEquals(AppScreen.APP, activity.state().screen)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(AppScreen.HOME, activity.state().screen)
    }

    @Test
    fun aMessageShowsInADialogThatItsButtonDismisses() {
        val activity = launch()
        // Calling showMessage on the view model is enough for the dialog to appear. Pressing OK
        // must set state.message back to null and remove the text.
        activity.legitViewModel().showMessage("Mensagem de teste")
        settle()
        assertTrue("Mensagem de teste" in activity.texts())
        activity.click("OK")
        assertNull(activity.state().message)
        assertFalse("Mensagem de teste" in activity.texts())
    }
}
