package xyz.dalrinix.app.bridge

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import xyz.dalrinix.app.BuildConfig
import xyz.dalrinix.app.LegitViewModel
import xyz.dalrinix.app.MainActivity
import xyz.dalrinix.app.data.DeviceIdentity
import xyz.dalrinix.app.data.DownloadCoordinator
import xyz.dalrinix.app.data.InstalledModsStore
import xyz.dalrinix.app.data.MisvClient

/**
 * A ponte JS do shell da loja: baixar e instalar mods, abrir os mods instalados, ler status/versão da MISV,
 * abrir links externos e cuidar das notificações.
 *
 * Os métodos @JavascriptInterface rodam em worker-thread do WebView, por isso nada aqui toca a UI direto —
 * tudo que mexe em tela ou navegação é postado na thread principal.
 */
class LegitBridge(
    private val activity: MainActivity,
    private val downloadCoordinator: DownloadCoordinator,
    private val viewModel: LegitViewModel,
    private val misvClient: MisvClient,
    private val modsStore: InstalledModsStore,
    private val deviceIdentity: DeviceIdentity,
) {

    private val principal = Handler(Looper.getMainLooper())

    /** Hosts aceitos por startDownload (e seus subdomínios). HTTPS obrigatório. */
    private val hostsDeDownload: Set<String> = BuildConfig.DOWNLOAD_HOSTS
        .split(',').map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotBlank() }.toSet()

    /** "ok" enfileirado · "erro: «msg»". Síncrono na worker-thread do bridge. */
    @JavascriptInterface
    fun startDownload(url: String, filename: String): String {
        val destino = runCatching { Uri.parse(url) }.getOrNull() ?: return "erro: link inválido"
        val host = destino.host.orEmpty().lowercase(Locale.ROOT)
        val permitido = destino.scheme.equals("https", ignoreCase = true) &&
            hostsDeDownload.any { host == it || host.endsWith(".$it") }
        if (!permitido) {
            return "erro: link de download não autorizado"
        }
        // Drops only the last extension: "mod.v2.apk" gives "mod.v2". A name with no dot is used
        // whole, and the same value fills both of the last two arguments.
        val slug = filename.substringBeforeLast('.', filename)
        return runCatching {
            downloadCoordinator.enqueueDoApp(url, filename, slug, slug)
            principal.post { viewModel.showMessage("Download iniciado. Acompanhe pela notificação do Android.") }
            "ok"
        }.getOrElse { e ->
            "erro: ${e.message ?: "não consegui iniciar o download"}"
        }
    }

    /**
     * Instala o arquivo baixado pelo instalador do sistema. true = instalador aberto; false = falhou
     * (a mensagem de erro já foi mostrada).
     */
    @Throws(IOException::class)
    @JavascriptInterface
    fun installMod(apkPath: String): Boolean {
        val erro = downloadCoordinator.instalarArquivo(apkPath)
        if (erro != null) {
            principal.post { viewModel.showMessage(erro) }
            return false
        }
        return true
    }

    /** JSON array dos installed_mods rastreados pelo app que ainda têm o pacote vivo. */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun getInstalledMods(): String {
        val pm = activity.packageManager
        val lista = JSONArray()
        for (mod in modsStore.listar()) {
            // Packages without a launch intent, whether uninstalled or without a launcher
            // activity, are left out of the list.
            if (pm.getLaunchIntentForPackage(mod.packageName) != null) {
                lista.put(
                    JSONObject()
                        .put("packageName", mod.packageName)
                        .put("slug", mod.slug)
                        .put("name", mod.name),
                )
            }
        }
        return lista.toString()
    }

    /**
     * Abre um mod rastreado pelo app, com o mesmo critério de getInstalledMods (mod rastreado + intent
     * resolvendo), e tira o app do primeiro plano logo depois. true = abertura enviada.
     */
    @JavascriptInterface
    fun launchMod(packageName: String): Boolean {
        // Untracked packages are refused even if launchable, matching the filter in
        // getInstalledMods.
        if (!modsStore.contem(packageName)) return false
        val intent = activity.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        // NEW_TASK starts the game in its own task instead of on top of the store's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        principal.post {
            // Startup failures are caught here on the main thread, so they never reach the JS
            // caller.
            val aberto = runCatching {
                activity.startActivity(intent)
            }.isSuccess
            if (!aberto) {
                viewModel.showMessage("Não consegui abrir este jogo. Reinstale pelo app.")
                return@post
            }
            viewModel.marcarJogoEmExecucao(packageName)
            // Pequeno atraso: o jogo precisa subir antes da loja sair do primeiro plano.
            principal.postDelayed({ activity.sairDoPrimeiroPlano() }, ATRASO_SAIDA_MS)
        }
        // True only means the launch was posted; a failed startActivity is reported through
        // showMessage, not this return value.
        return true
    }

    /** {deviceId, model, androidVersion, appVersion, notificationsEnabled}. */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun getDeviceInfo(): String =
        JSONObject()
            .put("deviceId", deviceIdentity.deviceId())
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("androidVersion", Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("notificationsEnabled", activity.notificacoesLiberadas())
            .toString()

    /**
     * Entrada de status MISV do slug, lida só do cache (sem rede), ou o literal "null"
     * (sem cache / sem entrada). Síncrono na worker-thread do bridge.
     */
    @JavascriptInterface
    fun getModStatus(slug: String): String {
        val cache = misvClient.statusEmCache() ?: return "null"
        // A malformed cache gives "null" instead of throwing into JS.
        val mods = runCatching { JSONArray(cache) }.getOrNull() ?: return "null"
        for (i in 0 until mods.length()) {
            val entrada = mods.optJSONObject(i) ?: continue
            // The first entry with a matching slug wins, and entries that are not objects are
            // skipped.
            if (entrada.optString("slug") == slug) return entrada.toString()
        }
        return "null"
    }

    /**
     * Versão publicada acrescida de installedVersion e updateAvailable. Atualiza os caches MISV e compara
     * a versão publicada com a instalada. Sem versão remota devolve o literal "null".
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun checkUpdate(): String {
        // The refresh runs synchronously on the bridge worker thread before the cache is read.
        misvClient.atualizarCaches()
        val cache = misvClient.versaoEmCache() ?: return "null"
        val remota = runCatching { JSONObject(cache) }.getOrNull() ?: return "null"
        val versaoPublicada = remota.optString("version")
        // A missing or blank "version" field is treated like having no remote version.
        if (versaoPublicada.isBlank()) return "null"
        return remota
            .put("installedVersion", BuildConfig.VERSION_NAME)
            .put("updateAvailable", versaoPublicada != BuildConfig.VERSION_NAME)
            .toString()
    }

    @JavascriptInterface
    fun openExternal(url: String) {
        // Só http/https; qualquer outro esquema (file://, intent:, mailto: etc.) é ignorado.
        val destino = runCatching { Uri.parse(url) }.getOrNull() ?: return
        val esquema = destino.scheme?.lowercase(Locale.ROOT)
        // A URI with no scheme is also rejected, because a null scheme matches neither value.
        if (esquema != "http" && esquema != "https") return
        principal.post {
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, destino).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { viewModel.showMessage("Não consegui abrir este link.") }
        }
    }

    @JavascriptInterface
    fun openStore() {
        principal.post { viewModel.abrirLoja() }
    }

    @JavascriptInterface
    fun isNotificationEnabled(): Boolean = activity.notificacoesLiberadas()

    @JavascriptInterface
    fun requestNotification() {
        principal.post { activity.pedirNotificacoes() }
    }

    private companion object {
        /** Espera entre abrir o jogo e tirar o app do primeiro plano. */
        const val ATRASO_SAIDA_MS = 500L
    }
}
