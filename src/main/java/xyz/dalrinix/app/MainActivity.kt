/*
 * Hosts the app's single screen and connects Compose UI, view model and helpers for downloads,
 * installed mods, device identity and the remote client. onCreate builds the helpers, hands them
 * to the bridge and to LegitRoot, registers the download-complete receiver and handles any launch
 * deep link. Completed downloads come back through the receiver, and the coordinator's message is
 * shown by the view model. Each resume re-reads notification permission, resumes a pending
 * install, confirms installed mods with the client and ends a running game session.
 */
package xyz.dalrinix.app

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import xyz.dalrinix.app.bridge.LegitBridge
import xyz.dalrinix.app.data.DeviceIdentity
import xyz.dalrinix.app.data.DownloadCoordinator
import xyz.dalrinix.app.data.InstalledModsStore
import xyz.dalrinix.app.data.MisvClient
import xyz.dalrinix.app.service.LegitSessionService
import xyz.dalrinix.app.ui.LegitRoot
import xyz.dalrinix.app.ui.theme.LegitTheme
import java.util.Locale

private const val BOTAO_RESISTA_URL = BuildConfig.TELEGRAM_CHANNEL_URL
private const val BOTAO_TENHO_DUVIDA_URL = "https://discord.gg/example"
/**
 * The same channel id is used to judge whether download notifications are muted and to open that
 * channel's settings page.
 */
private const val DOWNLOADS_CHANNEL_ID = LegitApplication.CHANNEL_DOWNLOADS

class MainActivity : ComponentActivity() {
    private val viewModel: LegitViewModel by viewModels()
    /**
     * These lateinit fields are only assigned in onCreate, so code that may run earlier checks
     * isInitialized first.
     */
    private lateinit var downloadCoordinator: DownloadCoordinator
    private lateinit var modsStore: InstalledModsStore
    private lateinit var deviceIdentity: DeviceIdentity
    private lateinit var misvClient: MisvClient
    private lateinit var bridge: LegitBridge

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

            // A missing extra yields -1, which is still passed on; only a non-null result from the
            // coordinator becomes a user message.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            downloadCoordinator.onDownloadComplete(downloadId)?.let(viewModel::showMessage)
        }
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts. The
     * callback re-reads notificacoesLiberadas instead of trusting granted, because app-level or
     * channel settings can still block notifications after a grant.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        viewModel.setNotificationsAllowed(notificacoesLiberadas())
        if (!granted) {
            viewModel.showMessage("Ative as notificações nas configurações do Android para acompanhar downloads e status.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the window being created.
        setTheme(R.style.Theme_Legit)
        super.onCreate(savedInstanceState)

        downloadCoordinator = DownloadCoordinator(this)
        modsStore = InstalledModsStore(this)
        deviceIdentity = DeviceIdentity(this)
        misvClient = MisvClient(BuildConfig.MISV_BASE_URL, BuildConfig.VERSION_NAME)
        // The bridge receives the same coordinator, store, identity and client instances this
        // activity uses, so state changes made through it are seen here too.
        bridge = LegitBridge(
            activity = this,
            downloadCoordinator = downloadCoordinator,
            viewModel = viewModel,
            misvClient = misvClient,
            modsStore = modsStore,
            deviceIdentity = deviceIdentity
        )

        // Registered in onCreate and paired with unregisterReceiver in onDestroy.
        ContextCompat.registerReceiver(
            this,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        enableEdgeToEdge()
        viewModel.setNotificationsAllowed(notificacoesLiberadas())
        registrarDispositivo()
        misvClient.atualizarCaches()
        // Handles the link that launched the activity; links arriving while it is alive go through
        // onNewIntent.
        tratarDeepLink(intent)

        setContent {
            val state by viewModel.state.collectAsState()
            LegitTheme {
                LegitRoot(
                    state,
                    viewModel,
                    bridge,
                    BuildConfig.APP_URL,
                    BuildConfig.STORE_URL,
                    "${BuildConfig.STORE_URL}/categoria/mods-scripts?origem=apk",
                    BOTAO_RESISTA_URL,
                    BOTAO_TENHO_DUVIDA_URL,
                    ::pedirNotificacoes,
                    ::abrirLinkDaComunidade,
                    { url, userAgent, contentDisposition, mimeType ->
                        if (!state.downloadsUnlocked) {
                            // The unlock flag comes from the state collected in this composition,
                            // so a download is refused until the view model reports the Downloads
                            // requirements as met.
                            viewModel.showMessage(
                                "Conclua os requisitos da tela Downloads antes de iniciar um download."
                            )
                        } else {
                            // Any exception from enqueue becomes a user message; when the
                            // exception has no message, a generic one is shown.
                            runCatching {
                                downloadCoordinator.enqueue(url, userAgent, contentDisposition, mimeType)
                            }.onSuccess {
                                viewModel.showMessage("Download iniciado. Acompanhe pela notificação do Android.")
                            }.onFailure { error ->
                                viewModel.showMessage(error.message ?: "Não consegui iniciar o download.")
                            }
                        }
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        tratarDeepLink(intent)
    }

    override fun onDestroy() {
        // Wrapped because unregisterReceiver throws if the receiver is not registered.
        runCatching { unregisterReceiver(downloadReceiver) }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        viewModel.setNotificationsAllowed(notificacoesLiberadas())
        if (::downloadCoordinator.isInitialized) {
            // Only a non-null result from resumePendingInstall is shown to the user.
            downloadCoordinator.resumePendingInstall()?.let(viewModel::showMessage)
        }
        // Runs on every resume, so mods installed while the user was in the system installer are
        // confirmed on return.
        confirmarInstalacoes()
        // Retornar ao app encerra a sessão do jogo em execução.
        if (viewModel.state.value.jogoEmExecucao != null) {
            LegitSessionService.parar(this)
            viewModel.marcarJogoEncerrado()
        }
    }

    fun sairDoPrimeiroPlano() {
        // The session service is started before the task goes to the background; onResume stops it
        // again when the user comes back.
        LegitSessionService.iniciar(this)
        moveTaskToBack(true)
    }

    /**
     * Returns true only when three checks pass. On Android 13+ the runtime permission must be
     * granted, app notifications must be enabled, and the downloads channel must not be set to
     * IMPORTANCE_NONE. For example, with permission granted but the channel muted, the result is
     * false.
     */
    fun notificacoesLiberadas(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            )
            if (permission != PackageManager.PERMISSION_GRANTED) return false
        }

        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return false
        val channel = getSystemService(NotificationManager::class.java)
            .getNotificationChannel(DOWNLOADS_CHANNEL_ID)
        // A channel that does not exist yet counts as allowed.
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun pedirNotificacoes() {
        if (notificacoesLiberadas()) {
            viewModel.setNotificationsAllowed(true)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The runtime prompt is used only when the permission itself is missing on Android
            // 13+. Other cases, such as older versions or a muted channel, open the system
            // settings instead.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            abrirConfiguracoesDeNotificacao()
        }
    }

    private fun tratarDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // Only links with the dalrinix scheme are handled, in any letter case.
        if (!uri.scheme.equals("dalrinix", ignoreCase = true)) return

        val host = uri.host ?: uri.path?.trim('/') ?: ""
        val path = when (host.lowercase(Locale.ROOT)) {
            "loja", "store" -> { viewModel.abrirLoja(); return }
            "meus-jogos", "my-games" -> "/my-games"
            "downloads" -> "/downloads"
            "suporte", "support" -> "/support"
            "status" -> "/status"
            "menu" -> { viewModel.goHome(); return }
            else -> null
        }
        // Unknown names reach here as null, so abrirApp is called with no path.
        viewModel.abrirApp(path)
    }

    private fun confirmarInstalacoes() {
        if (!::modsStore.isInitialized) return
        val pm = packageManager
        modsStore.pendentes().forEach { mod ->
            if (pm.getLaunchIntentForPackage(mod.packageName) == null) return@forEach
            // Only a record returned by the store is reported. A null result skips the report for
            // that mod.
            val confirmado = modsStore.confirmarInstalado(mod.packageName) ?: return@forEach
            misvClient.registrarInstalado(deviceIdentity.deviceId(), confirmado.packageName, confirmado.slug)
        }
    }

    private fun registrarDispositivo() {
        // trim removes stray spaces left by blank manufacturer or model values.
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // Falls back to the numeric SDK level when RELEASE is null.
        val osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()
        misvClient.registrarDispositivo(deviceIdentity.deviceId(), model, osVersion)
    }

    private fun abrirConfiguracoesDeNotificacao() {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, DOWNLOADS_CHANNEL_ID)
        // A failure to start the settings screen, such as no activity handling the intent, is
        // shown as a message instead of crashing.
        runCatching { startActivity(intent) }.onFailure {
            viewModel.showMessage("Não consegui abrir as configurações de notificações.")
        }
    }

    private fun abrirLinkDaComunidade(url: String) {
        // Any failure to open the URL is shown as a message; nothing is thrown to the caller.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { viewModel.showMessage("Não consegui abrir este link.") }
    }
}
