/*
 * Robolectric tests that call LegitBridge methods the way the web page would. They check the
 * effects on DownloadManager, on started activities and services, on the view model state and on
 * InstalledModsStore. Covered here are download host rules, installing with and without install
 * permission, and resuming the install on return. Also covered are promoting pending mods at
 * start, launching a mod with the session service, and device info with empty cache answers. The
 * last group is external links, the notification permission and opening the store.
 */
package xyz.dalrinix.app

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xyz.dalrinix.app.data.DeviceIdentity
import xyz.dalrinix.app.data.InstalledModsStore
import xyz.dalrinix.app.service.LegitSessionService

/** Jobs 8 to 13: the web page's calls on the "LegitBridge" interface, and job 10 on resume. */
class BridgeTest : AppTestBase() {
    /**
     * The shadow package manager, used to switch the install permission and to read package state.
     */
    private val pm get() = shadowOf(app.packageManager)

    @Test
    fun startDownloadTakesHttpsFromTheDownloadHostsOnly() {
        val bridge = launch().bridge()
        // Both backend.example and cdn.store.example are accepted. Plain http, a foreign host, and
        // "notbackend.example" (which only ends with the allowed name) are all refused.
        assertEquals("ok", bridge.startDownload("https://backend.example/m/corrida.apk", "corrida.apk"))
        assertEquals("ok", bridge.startDownload("https://cdn.store.example/m/bloco.apk", "bloco.apk"))
        for (refused in listOf("http://backend.example/a.apk", "https://outro.example/a.apk", "https://notbackend.example/a.apk")) {
            assertEquals(refused, "erro: link de download não autorizado", bridge.startDownload(refused, "a.apk"))
        }
        // Only the two accepted calls reach DownloadManager; a refused call queues nothing.
        assertEquals(2, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun installModOpensTheInstallerOrSettingsAndResumesOnReturn() {
        pm.setCanRequestPackageInstalls(false)
        val controller = start()
        val bridge = controller.get().bridge()
        // A missing file returns false, and its reason reaches the UI as state.message.
        assertFalse(bridge.installMod("/nao/existe.apk"))
        settle()
        assertEquals("Arquivo do mod não encontrado.", controller.get().state().message)

        val apk = File(app.getExternalFilesDir("Download"), "corrida.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        // The file now exists, but without permission installMod still returns false and opens the
        // unknown-sources settings page.
        assertFalse(bridge.installMod(apk.path))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        pm.setCanRequestPackageInstalls(true)
        // Pausing and resuming simulates returning from settings: the pending install now opens
        // the installer. A second resume finds nothing pending and starts nothing.
        controller.pause().resume()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        controller.pause().resume()
        assertNull(shadowOf(app).nextStartedActivity)

        // With permission already granted, installMod returns true, and the started intent carries
        // the APK MIME type.
        assertTrue(bridge.installMod(apk.path))
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }

    @Test
    fun resumeMovesInstalledPendingModsToTheList() {
        val mods = InstalledModsStore(app)
        mods.registrarPendente("com.corrida", "corrida", "Corrida")
        mods.registrarPendente("com.bloco", "bloco", "Bloco")
        // Only com.corrida is present on the device, so starting the activity moves it to the
        // installed list while com.bloco stays pending.
        installGame("com.corrida")
        start()
        assertEquals(listOf("com.corrida"), mods.listar().map { it.packageName })
        assertEquals(listOf("com.bloco"), mods.pendentes().map { it.packageName })
    }

    @Test
    fun launchModRunsTheSessionUntilTheAppReturns() {
        InstalledModsStore(app).apply { registrarPendente("com.corrida", "corrida", "Corrida"); registrarPendente("com.sumiu", "sumiu", "Sumiu") }
        installGame("com.corrida")
        val controller = start()
        // com.sumiu is confirmed but never present on the device. getInstalledMods must still
        // return only corrida.
        InstalledModsStore(app).confirmarInstalado("com.sumiu")
        val bridge = controller.get().bridge()
        val mods = JSONArray(bridge.getInstalledMods())
        assertEquals(1, mods.length())
        assertEquals("corrida", mods.getJSONObject(0).getString("slug"))
        // A package that is not tracked cannot be launched and returns false.
        assertFalse(bridge.launchMod("com.outro"))

        assertTrue(bridge.launchMod("com.corrida"))
        // The launch intent and the session state are checked only after settle(600).
        settle(600)
        assertEquals("com.corrida", shadowOf(app).nextStartedActivity.component!!.packageName)
        assertEquals("com.corrida", controller.get().state().jogoEmExecucao)
        val session = shadowOf(app).nextStartedService
        assertEquals(LegitSessionService::class.java.name, session.component!!.className)
        // The captured service intent is run through a built service so that its foreground
        // notification title can be checked.
        val service = Robolectric.buildService(LegitSessionService::class.java, session).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.session_notification_title), shown.extras.getString("android.title"))

        // Resuming the app must stop the session service and clear jogoEmExecucao.
        controller.pause().resume()
        assertEquals(LegitSessionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(controller.get().state().jogoEmExecucao)
    }

    @Test
    fun deviceInfoAndMisvAnswersWithoutCache() {
        val bridge = launch().bridge()
        val info = JSONObject(bridge.getDeviceInfo())
        assertEquals(DeviceIdentity(app).deviceId(), info.getString("deviceId"))
        assertEquals(BuildConfig.VERSION_NAME, info.getString("appVersion"))
        // With the caches still empty, both calls return the string "null" rather than a JSON
        // object.
        assertEquals("null", bridge.getModStatus("corrida"))
        assertEquals("null", bridge.checkUpdate())
    }

    @Test
    fun linksStoreAndNotifications() {
        val activity = launch()
        val bridge = activity.bridge()
        // javascript: and file: URIs start nothing. Only the https link opens, after which the
        // queue of started activities is empty.
        bridge.openExternal("javascript:alert(1)")
        bridge.openExternal("file:///sdcard/x")
        bridge.openExternal("https://t.me/canal")
        settle()
        assertEquals("https://t.me/canal", shadowOf(app).nextStartedActivity.dataString)
        assertNull(shadowOf(app).nextStartedActivity)

        // Notifications start out denied. requestNotification asks for POST_NOTIFICATIONS, and
        // once the permission is granted isNotificationEnabled returns true.
        assertFalse(bridge.isNotificationEnabled())
        bridge.requestNotification()
        settle()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(bridge.isNotificationEnabled())

        bridge.openStore()
        settle()
        assertEquals(AppScreen.STORE, activity.state().screen)
    }
}
