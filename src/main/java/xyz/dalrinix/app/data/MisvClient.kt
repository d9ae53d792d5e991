package xyz.dalrinix.app.data

import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Cliente da MISV, a API companheira (telemetria). É um canal secundário e de
 * melhor esforço: toda chamada de fundo roda em uma thread própria, com erros
 * engolidos (`runCatching`).
 *
 * Os caches ([ultimoStatus], [ultimaVersao]) são alimentados em segundo plano
 * por [atualizarCaches] e lidos de forma síncrona por [statusEmCache] e
 * [versaoEmCache], sem rede.
 */
class MisvClient(
    private val baseUrl: String,
    private val appVersion: String,
) {
    // Executor dedicado, com uma única thread daemon.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { tarefa ->
        Thread(tarefa, "legit-misv").apply { isDaemon = true }
    }

    @Volatile
    private var ultimoStatus: String? = null

    @Volatile
    private var ultimaVersao: String? = null

    /** Último status conhecido, lido sem rede. Null até a primeira resposta. */
    fun statusEmCache(): String? = ultimoStatus

    /** Última versão do APK conhecida, lida sem rede. Null até a primeira resposta. */
    fun versaoEmCache(): String? = ultimaVersao

    /**
     * Executa a tarefa no executor dedicado, engolindo qualquer erro.
     * As chamadas de registro ([registrarDispositivo], [registrarInstalado]) e
     * [atualizarCaches] usam isto.
     */
    fun emSegundoPlano(tarefa: () -> Unit) {
        // Only one thread runs tasks, so they execute in submission order. Errors are swallowed
        // and never reach the caller.
        executor.execute { runCatching(tarefa) }
    }

    /**
     * Dispara em segundo plano a atualização dos caches de status e de versão.
     * Não bloqueia quem chama e mantém o último valor quando a rede falha.
     */
    fun atualizarCaches() {
        // Both requests run one after the other in the same task. A null from the first does not
        // stop the second.
        emSegundoPlano {
            get("/api/apk/status")?.let {
                // A non-2xx response body is also stored here, because get returns the body for
                // any status code.
                ultimoStatus = it
            }
            get("/api/apk/latest")?.let {
                ultimaVersao = it
            }
        }
    }

    /** `POST /api/apk/register` com `{ deviceId, model, androidVersion, appVersion }`. */
    fun registrarDispositivo(deviceId: String, model: String, androidVersion: String) {
        // The body is built on the calling thread, so the background task only sends an already
        // serialized string.
        val corpo = JSONObject()
            .put("deviceId", deviceId)
            .put("model", model)
            .put("androidVersion", androidVersion)
            .put("appVersion", appVersion)
        emSegundoPlano { post("/api/apk/register", corpo.toString()) }
    }

    /** `POST /api/apk/installed` com `{ deviceId, packageName, slug }`. */
    fun registrarInstalado(deviceId: String, packageName: String, slug: String) {
        val corpo = JSONObject()
            .put("deviceId", deviceId)
            .put("packageName", packageName)
            .put("slug", slug)
        emSegundoPlano { post("/api/apk/installed", corpo.toString()) }
    }

    /**
     * GET em `[baseUrl]caminho`. Devolve o corpo da resposta (inclusive em
     * respostas não-2xx) ou null em caso de erro.
     */
    fun get(caminho: String): String? = requisitar("GET", caminho, corpoJson = null)

    /** POST em `[baseUrl]caminho` com corpo JSON. Best-effort: devolve o corpo ou null. */
    fun post(caminho: String, corpoJson: String): String? =
        requisitar("POST", caminho, corpoJson)

    private fun requisitar(metodo: String, caminho: String, corpoJson: String?): String? {
        // The path is appended with no separator. Paths start with "/", so baseUrl must not end
        // with one.
        val conexao = runCatching { URL(baseUrl + caminho).openConnection() as HttpURLConnection }
            .getOrNull() ?: return null
        return try {
            conexao.requestMethod = metodo
            // Connect and read each allow 15 s, so one request can hold the single thread for
            // about 30 s and delay queued tasks.
            conexao.connectTimeout = TIMEOUT_MS
            conexao.readTimeout = TIMEOUT_MS
            conexao.setRequestProperty("Accept", "application/json")
            conexao.setRequestProperty("X-App-Version", appVersion)
            conexao.setRequestProperty(
                "User-Agent",
                "LegitApp/$appVersion (Android ${Build.VERSION.RELEASE})",
            )
            if (corpoJson != null) {
                // The body and JSON header are set only for POST. GET requests carry neither.
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", "application/json")
                conexao.outputStream.use { saida ->
                    saida.write(corpoJson.toByteArray(Charsets.UTF_8))
                }
            }
            val codigo = conexao.responseCode
            // errorStream can be null, and the method then returns null instead of a body.
            val fonte = if (codigo in 200..299) conexao.inputStream else conexao.errorStream
            fonte?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        } catch (erro: Exception) {
            null
        } finally {
            // This runs on success and on error, so the connection is always released.
            runCatching { conexao.disconnect() }
        }
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}
