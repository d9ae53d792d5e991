/*
 * Tests MisvClient, LegitBridge's cache readers, InstalledModsStore and the generated R class. A
 * local HttpServer on a free port answers each path with a (status, body) pair taken from served.
 * It also logs every request that has a body to received. drain waits for the client's background
 * work by queuing a latch task behind it. The checks cover JSON POSTs, passing through bodies of
 * any status, caches that keep the last good answers, parsing in the bridge, one store entry per
 * package, and R ids matching the resource table.
 */
package xyz.dalrinix.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.dalrinix.app.bridge.LegitBridge
import xyz.dalrinix.app.data.DeviceIdentity
import xyz.dalrinix.app.data.DownloadCoordinator
import xyz.dalrinix.app.data.InstalledModsStore
import xyz.dalrinix.app.data.MisvClient

/** The rules the jobs rest on: MisvClient and its caches, InstalledModsStore, the R ids. */
class RulesTest : AppTestBase() {
    /**
     * Maps a path to (status code, body); paths not listed answer 404 with "{}".
     */
    private val served = mutableMapOf<String, Pair<Int, String>>()
    /**
     * Each entry reads "METHOD path body" and is added only for requests that sent a body.
     */
    private val received = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port for
     * the client's base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            if (body.isNotEmpty()) received.add("${exchange.requestMethod} ${exchange.requestURI.path} $body")
            val (code, text) = served[exchange.requestURI.path] ?: (404 to "{}")
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val client = MisvClient("http://127.0.0.1:${server.address.port}", BuildConfig.VERSION_NAME)

    @After
    fun stopServer() = server.stop(0)

    /** Waits for the client's background tasks queued so far. */
    private fun drain() {
        val done = CountDownLatch(1)
        // The latch task is queued after any earlier tasks, so it counts down once those have run,
        // provided the queue runs in order. The wait gives up after 20 seconds.
        client.emSegundoPlano { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
    }

    @Test
    fun misvClientPostsJsonAndReturnsBodiesOfAnyStatus() {
        client.registrarDispositivo("d1", "Pixel", "15")
        client.registrarInstalado("d1", "com.corrida", "corrida")
        drain()
        // The split is limited to 3 parts, so spaces inside the JSON body stay in the third part.
        val (method, path, body) = received.poll()!!.split(" ", limit = 3)
        assertEquals("POST /api/apk/register", "$method $path")
        assertEquals(BuildConfig.VERSION_NAME, JSONObject(body).getString("appVersion"))
        assertEquals("d1", JSONObject(body).getString("deviceId"))
        // The installed call's body must begin with deviceId and then packageName, in that order.
        assertTrue(received.poll()!!.startsWith("POST /api/apk/installed {\"deviceId\":\"d1\",\"packageName\":\"com.corrida\""))

        served["/api/apk/status"] = 500 to """{"erro":"fora do ar"}"""
        // A 500 response still returns its body. Only an unreachable server (port 1) gives null.
        assertEquals("""{"erro":"fora do ar"}""", client.get("/api/apk/status"))
        assertNull(MisvClient("http://127.0.0.1:1", BuildConfig.VERSION_NAME).get("/api/apk/status"))
    }

    @Test
    fun cachesKeepTheLastAnswersWhenTheNetworkFails() {
        served["/api/apk/status"] = 200 to """[{"slug":"corrida"}]"""
        served["/api/apk/latest"] = 200 to """{"version":"0.3.0"}"""
        // The first refresh fills both caches. After the server stops, the second refresh fails
        // and the earlier values must remain.
        client.atualizarCaches()
        drain()
        server.stop(0)
        client.atualizarCaches()
        drain()
        assertEquals("""[{"slug":"corrida"}]""", client.statusEmCache())
        assertEquals("""{"version":"0.3.0"}""", client.versaoEmCache())
    }

    @Test
    fun bridgeReadsModStatusAndUpdatesFromTheCaches() {
        val activity = launch()
        val bridge = LegitBridge(
            activity, DownloadCoordinator(activity), activity.legitViewModel(), client,
            InstalledModsStore(activity), DeviceIdentity(activity),
        )
        fun serve(status: String, latest: String) {
            served["/api/apk/status"] = 200 to status
            served["/api/apk/latest"] = 200 to latest
            client.atualizarCaches()
            drain()
        }
        // The status list mixes a non-object, another slug and two corrida entries, and the first
        // corrida entry ("online") must win. A latest version of 0.3.0 must report that an update
        // is available.
        serve("""[1, {"slug":"bloco"}, {"slug":"corrida","status":"online"}, {"slug":"corrida","status":"velho"}]""", """{"version":"0.3.0"}""")
        assertEquals("online", JSONObject(bridge.getModStatus("corrida")).getString("status"))
        assertEquals("null", bridge.getModStatus("nenhum"))
        val update = JSONObject(bridge.checkUpdate())
        assertEquals(BuildConfig.VERSION_NAME, update.getString("installedVersion"))
        assertTrue(update.getBoolean("updateAvailable"))

        // An unparseable status body gives "null", and a latest version equal to VERSION_NAME
        // gives updateAvailable false.
        serve("não é json", """{"version":"${BuildConfig.VERSION_NAME}"}""")
        assertEquals("null", bridge.getModStatus("corrida"))
        assertEquals(false, JSONObject(bridge.checkUpdate()).getBoolean("updateAvailable"))
        // A latest object with no version, or a body that is not JSON, makes checkUpdate return
        // "null".
        for (latest in listOf("""{"notes":"sem versão"}""", "quebrado")) {
            serve("[]", latest)
            assertEquals(latest, "null", bridge.checkUpdate())
        }
    }

    @Test
    fun installedModsKeepOneEntryAPackageAndSurviveAMalformedValue() {
        val store = InstalledModsStore(app)
        // Registering com.corrida twice keeps only the second entry (v2, empty name). Confirming
        // it returns that entry with its name set to the package name, so an empty name falls back
        // to the package.
        store.registrarPendente("com.corrida", "v1", "Corrida")
        store.registrarPendente("com.corrida", "v2", "")
        assertEquals(listOf("v2"), store.pendentes().map { it.slug })
        assertNull(store.confirmarInstalado("com.outro"))
        assertEquals("com.corrida", store.confirmarInstalado("com.corrida")!!.name)
        // Registering and confirming again replaces the installed entry, leaving only v3 listed
        // and nothing pending.
        store.registrarPendente("com.corrida", "v3", "Corrida")
        store.confirmarInstalado("com.corrida")
        assertEquals(listOf("v3"), store.listar().map { it.slug })
        assertTrue(store.pendentes().isEmpty())

        val prefs = app.getSharedPreferences("legit_installed_mods", 0)
        // A malformed pending value reads as an empty list. An installed entry without packageName
        // is skipped, leaving only bloco, and new registrations still work afterwards.
        prefs.edit().putString("pendentes", "{quebrado").putString("instalados", """[{"slug":"x"},{"packageName":"com.bloco","slug":"bloco"}]""").commit()
        assertTrue(store.pendentes().isEmpty())
        assertEquals("bloco", store.slugDe("com.bloco"))
        assertEquals(1, store.listar().size)
        store.registrarPendente("com.bloco", "bloco", "Bloco")
        assertEquals(1, store.pendentes().size)
    }

    @Test
    fun committedRIdsMatchTheResourcesTable() {
        // Each nested R class must match the resource type of its ids. Each field name must equal
        // the entry name with dots turned into underscores. getInt(null) reads the static field.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
                assertEquals(field.name, app.resources.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
