/*
 * Robolectric tests for the Store screen, the Downloads requirements gate, and how
 * DownloadCoordinator handles finished downloads. The gate needs POST_NOTIFICATIONS plus both
 * confirmations from DownloadRequirementsStore. Until all three are in place, the Downloads screen
 * shows the requirements without a WebView, and page downloads are refused with a message. A
 * finished download is simulated by creating its file, setting the shadow request's status and
 * sending ACTION_DOWNLOAD_COMPLETE to this app only.
 */
package xyz.dalrinix.app

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.dalrinix.app.data.DownloadRequirementsStore
import xyz.dalrinix.app.data.InstalledModsStore

/** Jobs 4 to 7: the Store, the Downloads gate, downloads from a page and their completion. */
class DownloadsTest : AppTestBase() {
    /**
     * The shadow DownloadManager, read for requestCount and for the queued requests.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /**
     * Meets all three gate conditions directly, without the UI, so any activity launched
     * afterwards sees the gate open.
     */
    private fun openGate() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        DownloadRequirementsStore(app).apply { setTelegramConfirmed(true); setDiscordConfirmed(true) }
    }

    @Test
    fun storeKeepsItsOwnHostAndOpensOtherHostsOutside() {
        installActivity("com.browser", IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https")
        })
        val web = launch(link("dalrinix://loja")).webViews().single()
        val client = shadowOf(web).webViewClient
        // Links on store.example stay in the WebView. Other hosts are intercepted and handed to
        // the browser with the same URL.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://store.example/mod/1")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://outro.example/x")))
        assertEquals("https://outro.example/x", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun gateNeedsNotificationsAndBothConfirmationsKeptAcrossLaunches() {
        val activity = launch(link("dalrinix://menu"))
        activity.click("Downloads e Tutoriais")
        assertTrue("Antes de baixar" in activity.texts())
        // The gate buttons request the permission, open the Telegram channel and record both
        // confirmations. The WebView stays absent because the permission was only requested, never
        // granted.
        activity.click("Permitir notificações")
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.click("Entrar no canal do Telegram")
        assertEquals("https://t.me/example_channel", shadowOf(app).nextStartedActivity.dataString)
        activity.click("Estou inscrito no canal do Telegram")
        activity.click("Estou inscrito no servidor do Discord")
        assertTrue(activity.webViews().isEmpty())

        // Allowed, but switched off in the system: the settings page opens instead of the dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        activity.click("Permitir notificações")
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        // A fresh launch reads the saved confirmations back, so the gate is open and Downloads
        // loads the Store's mods category.
        val again = launch(link("dalrinix://menu"))
        again.click("Downloads e Tutoriais")
        assertEquals(
            "${BuildConfig.STORE_URL}/categoria/mods-scripts?origem=apk",
            shadowOf(again.webViews().single()).lastLoadedUrl,
        )
    }

    @Test
    fun pageDownloadsWaitForTheGateThenQueue() {
        val closed = launch(link("dalrinix://loja"))
        // Before the gate opens, a page download only sets the requirements message and queues
        // nothing.
        shadowOf(closed.webViews().single()).downloadListener.onDownloadStart("https://store.example/a.zip", "UA", "", "application/zip", 1)
        assertEquals("Conclua os requisitos da tela Downloads antes de iniciar um download.", closed.state().message)
        assertEquals(0, downloads.requestCount)

        openGate()
        val open = launch(link("dalrinix://loja"))
        val listener = shadowOf(open.webViews().single()).downloadListener
        listener.onDownloadStart("https://store.example/a.zip", "UA", "attachment; filename=mod.zip", "application/zip", 1)
        assertEquals(1, downloads.requestCount)
        assertEquals("Download iniciado. Acompanhe pela notificação do Android.", open.state().message)
        // A scheme other than http(s) is rejected with a message that mentions HTTP.
        listener.onDownloadStart("ftp://store.example/a.zip", "UA", "", "application/zip", 1)
        assertTrue(open.state().message!!.contains("HTTP"))
    }

    @Test
    fun aFinishedModIsRegisteredAndHandedToTheInstaller() {
        val activity = launch()
        assertEquals("ok", activity.bridge().startDownload("https://backend.example/m/corrida.apk", "corrida.apk"))
        assertEquals("ok", activity.bridge().startDownload("https://backend.example/m/falha.apk", "falha.apk"))
        // Ids 0 to 9 are scanned for queued requests. The first one found is corrida and the
        // second is falha, following enqueue order.
        val (ok, failed) = (0L..9L).filter { downloads.getRequest(it) != null }
        // The file must exist at the request's destination, because onDownloadComplete resolves
        // that path and instalarArquivo checks isFile.
        val path = shadowOf(downloads.getRequest(ok)).destination.path!!
        File(path).apply { parentFile!!.mkdirs(); writeText("apk") }
        shadowOf(downloads.getRequest(ok)).status = DownloadManager.STATUS_SUCCESSFUL
        // The fake archive info gives the file a package name, so it is accepted as a valid APK.
        shadowOf(app.packageManager).setPackageArchiveInfo(path, PackageInfo().apply { packageName = "com.corrida" })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        fun complete(id: Long) {
            // setPackage limits the broadcast to this app's receiver.
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            settle()
        }

        complete(ok)
        assertEquals("Download concluído. Confirme a instalação do mod.", activity.state().message)
        // The slug saved at enqueue time ends up attached to the package name read from the APK.
        assertEquals(listOf("com.corrida" to "corrida"), InstalledModsStore(app).pendentes().map { it.packageName to it.slug })
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The authority shows that the installer received a FileProvider content URI, not a file
        // path.
        assertEquals("xyz.dalrinix.app.fileprovider", installer.data!!.authority)

        shadowOf(downloads.getRequest(failed)).status = DownloadManager.STATUS_FAILED
        complete(failed)
        assertEquals("O download falhou. Tente de novo.", activity.state().message)
        activity.legitViewModel().dismissMessage()
        // Id 99 was never queued, so it has no record, and no message appears after the earlier
        // one was dismissed.
        complete(99)
        assertEquals(null, activity.state().message)
    }
}
