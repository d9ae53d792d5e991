/*
 * Compose UI that switches on LegitUiState.screen between a home menu, a full-screen WebView for
 * the app URL with a JavaScript bridge, a store WebView and a downloads screen that shows a
 * checklist until the state unlocks it. State flows down from LegitUiState, and user actions go
 * back up through LegitViewModel methods or the callbacks the caller passes to LegitRoot. Each
 * WebView is built once in an AndroidView factory and kept in a remembered MutableState, so back
 * handling, retry and disposal can reach it. A DisposableEffect destroys it when its screen leaves
 * composition. Navigation is limited by host: the app view cancels anything off the app's host,
 * while the store and downloads views hand other hosts to an external activity.
 */
package xyz.dalrinix.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import xyz.dalrinix.app.AppScreen
import xyz.dalrinix.app.LegitUiState
import xyz.dalrinix.app.LegitViewModel
import xyz.dalrinix.app.R
import xyz.dalrinix.app.bridge.LegitBridge

@Composable
fun LegitRoot(
    state: LegitUiState,
    viewModel: LegitViewModel,
    bridge: LegitBridge,
    appUrl: String,
    storeUrl: String,
    downloadsUrl: String,
    telegramChannelUrl: String,
    discordInviteUrl: String,
    onRequestNotifications: () -> Unit,
    onOpenCommunityLink: (String) -> Unit,
    onDownload: (String, String, String, String) -> Unit
) {
    // Disabled on HOME so system back leaves the app as usual, and on APP because AppWebScreen
    // registers its own handler that walks the WebView history first.
    BackHandler(enabled = state.screen != AppScreen.HOME && state.screen != AppScreen.APP) {
        viewModel.goHome()
    }

    // The top bar lambda returns early on APP, so the web app fills the screen with no app bar.
    Scaffold(
        topBar = {
            if (state.screen == AppScreen.APP) return@Scaffold

            TopAppBar(
                title = {
                    Text(text = screenTitle(state.screen), fontWeight = FontWeight.SemiBold)
                },
                navigationIcon = {
                    if (state.screen != AppScreen.HOME) {
                        // Home is the root of this navigation, so the back button appears only on
                        // the other screens.
                        TextButton(onClick = viewModel::goHome) { backLabel() }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            when (state.screen) {
                AppScreen.APP -> AppWebScreen(state, viewModel, bridge, appUrl)
                AppScreen.HOME -> HomeScreen(viewModel)
                // The store view accepts third-party cookies, while the downloads view below
                // passes false.
                AppScreen.STORE -> WebScreen(
                    "$storeUrl/categoria/mods-scripts?origem=apk",
                    allowedHosts = setOf("store.example"),
                    allowThirdPartyCookies = true,
                    onDownload = onDownload
                )
                AppScreen.DOWNLOADS -> DownloadsScreen(
                    state = state,
                    downloadsUrl = downloadsUrl,
                    telegramChannelUrl = telegramChannelUrl,
                    discordInviteUrl = discordInviteUrl,
                    onRequestNotifications = onRequestNotifications,
                    onOpenCommunityLink = onOpenCommunityLink,
                    onTelegramConfirmed = viewModel::setTelegramConfirmed,
                    onDiscordConfirmed = viewModel::setDiscordConfirmed,
                    onDownload = onDownload
                )
            }
        }
    }

    // Drawn outside the Scaffold so it can overlay any screen. It stays up while state.message is
    // non-null, and both the button and an outside tap call dismissMessage.
    state.message?.let { msg ->
        AlertDialog(
            onDismissRequest = viewModel::dismissMessage,
            confirmButton = {
                TextButton(onClick = viewModel::dismissMessage) { confirmLabel() }
            },
            title = { alertTitle() },
            text = { Text(msg) }
        )
    }
}

// Tela do app web: WebView interno em tela cheia com a bridge JS. O back
// volta no histórico do WebView ou, sem histórico, retorna à home.
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun AppWebScreen(
    state: LegitUiState,
    viewModel: LegitViewModel,
    bridge: LegitBridge,
    appUrl: String
) {
    val appHost = remember(appUrl) { hostDe(appUrl) }

    val rotaInicial = state.rotaInicialDoApp
    // Recomputed when the initial route or base changes, which lets the update block reload the
    // existing WebView.
    val urlCarregada = remember(rotaInicial, appUrl) { montarUrl(appUrl, rotaInicial) }
    // Filled by the factory so the back handler, the retry button and disposal can reach the same
    // WebView.
    val webRef = remember { mutableStateOf<WebView?>(null) }
    // Last URL actually passed to loadUrl; update compares it with urlCarregada to avoid reloading
    // on every recomposition.
    val urlAplicada = remember { mutableStateOf<String?>(null) }
    // Set by main-frame load errors or 5xx responses. It shows SemConexao over the WebView and
    // hides the loading overlay.
    val semConexao = remember { mutableStateOf(false) }

    // Always enabled, so while this screen is shown back first steps through WebView history and
    // only then returns home.
    BackHandler(enabled = true) {
        val wv = webRef.value
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            viewModel.goHome()
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // Stored first so the reference exists before any load callback or back press
                    // can need it.
                    webRef.value = this
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // No database, file or content URI access, and no HTTP subresources on HTTPS
                    // pages.
                    settings.databaseEnabled = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    // Together with onCreateWindow returning false, window.open and target=_blank
                    // links cannot open extra windows.
                    settings.setSupportMultipleWindows(false)
                    setBackgroundColor(ctx.getColor(R.color.legit_background))
                    CookieManager.getInstance().setAcceptCookie(true)
                    // Only first-party cookies are kept for the app view.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                    // Page JavaScript reaches the bridge as window.LegitBridge in every frame of
                    // this WebView, which is why navigation is locked to appHost.
                    addJavascriptInterface(bridge, "LegitBridge")

                    webChromeClient = object : WebChromeClient() {
                        override fun onCreateWindow(
                            view: WebView,
                            isDialog: Boolean,
                            isUserGesture: Boolean,
                            resultMsg: android.os.Message
                        ): Boolean = false // nada de janela popup
                    }

                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest
                        ): Boolean {
                            val uri = request.url
                            val host = uri.host?.lowercase(Locale.ROOT) ?: return true
                            // Qualquer coisa fora do hostname do app fica bloqueada, também
                            // em subframes: a bridge fica exposta a todos os frames.
                            return host != appHost
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            // Called for each finished page load; it tells the view model that
                            // loading ended.
                            viewModel.appCarregou()
                        }

                        // Older overload taking a plain string. It applies the same host rule, and
                        // a parse failure also counts as blocked.
                        @Suppress("DEPRECATION")
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            url: String
                        ): Boolean {
                            val host = runCatching {
                                Uri.parse(url).host?.lowercase(Locale.ROOT)
                            }.getOrNull() ?: return true
                            return host != appHost
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError
                        ) {
                            // Only top-level load failures switch to the no-connection screen;
                            // failed subresources are ignored. appCarregou is also called so the
                            // loading state ends.
                            if (request.isForMainFrame) {
                                semConexao.value = true
                                viewModel.appCarregou()
                            }
                        }

                        override fun onReceivedHttpError(
                            view: WebView,
                            request: WebResourceRequest,
                            errorResponse: WebResourceResponse
                        ) {
                            // Only 5xx on the main frame counts. For example, 503 shows the retry
                            // screen, while a 404 page is displayed as served.
                            if (request.isForMainFrame && errorResponse.statusCode >= 500) {
                                semConexao.value = true
                                viewModel.appCarregou()
                            }
                        }
                    }

                    // Downloads from the app view go through the bridge with a name guessed from
                    // the URL, Content-Disposition and MIME type; the user agent is not used here.
                    setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                        val fileName =
                            URLUtil.guessFileName(url, contentDisposition, mimeType)
                        bridge.startDownload(url, fileName)
                    }

                    // Recording the URL right after the first load keeps the first update pass
                    // from loading it again.
                    loadUrl(urlCarregada)
                    urlAplicada.value = urlCarregada
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { wv ->
                // Recarrega o mesmo WebView só quando a URL alvo mudou.
                if (urlAplicada.value != urlCarregada) {
                    // Runs on recomposition. A new initial route loads in the same WebView,
                    // keeping its session and history.
                    wv.loadUrl(urlCarregada)
                    urlAplicada.value = urlCarregada
                }
            }
        )

        // Placed after the AndroidView in the Box so it draws on top. Retry clears the flag and
        // reloads urlCarregada, not the page that failed.
        if (semConexao.value) {
            SemConexao(onTentarDeNovo = {
                semConexao.value = false
                webRef.value?.loadUrl(urlCarregada)
            })
        }

        // Shown while the view model reports loading and no error is up; it fades out once
        // appCarregou takes effect.
        AnimatedVisibility(
            visible = state.appCarregando && !semConexao.value,
            exit = fadeOut()
        ) { loadingOverlay() }
    }

    // Keyed on Unit, so disposal runs once, when this screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { disposeAppWebView(webRef) }
    }
}

/**
 * Centered logo, title and spinner on the theme background; also reused as the app view's loading
 * overlay.
 */
@Composable
fun Splash() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.logo_legit),
            contentDescription = null,
            modifier = Modifier
                .size(104.dp)
                .clip(RoundedCornerShape(26.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(22.dp))
        Text("LEGIT", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(18.dp))
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun SemConexao(onTentarDeNovo: () -> Unit) {
    // The opaque full-size background hides the WebView underneath.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Sem conexão", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(10.dp))
        Text(
            "Não consegui carregar o app da LEGIT. Confira sua internet e tente de novo.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        Button(onClick = onTentarDeNovo) { retryLabel() }
    }
}

@Composable
private fun HomeScreen(viewModel: LegitViewModel) {
    // Each entry is a prefix, a label and the screen that HomeMenuItem navigates to when tapped.
    val cards = listOf(
        Triple("", "Meus mods", AppScreen.APP),
        Triple("", "Loja", AppScreen.STORE),
        Triple("", "Downloads e Tutoriais", AppScreen.DOWNLOADS)
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { homeHeader() }
        items(cards) { card -> HomeMenuItem(card, viewModel) }
    }
}

@Composable
private fun DownloadsScreen(
    state: LegitUiState,
    downloadsUrl: String,
    telegramChannelUrl: String,
    discordInviteUrl: String,
    onRequestNotifications: () -> Unit,
    onOpenCommunityLink: (String) -> Unit,
    onTelegramConfirmed: (Boolean) -> Unit,
    onDiscordConfirmed: (Boolean) -> Unit,
    onDownload: (String, String, String, String) -> Unit
) {
    // The view model decides unlocking. Until then the screen shows three requirement cards:
    // notification permission, a Telegram checkbox and a Discord checkbox.
    if (!state.downloadsUnlocked) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Antes de baixar", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text(
                "Para receber o andamento e a conclusão dos downloads, ative as notificações e entre nos canais da comunidade.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            RequirementCard(
                title = "Notificações do Android",
                description = if (state.notificationsAllowed) "Notificações habilitadas." else "Ative as notificações para continuar."
            ) {
                // Stays clickable even after permission is granted; only its label changes.
                Button(onClick = onRequestNotifications, modifier = Modifier.fillMaxWidth()) {
                    Text(if (state.notificationsAllowed) "Notificações habilitadas" else "Permitir notificações")
                }
            }
            RequirementCard(
                title = "Canal do Telegram",
                description = "Inscreva-se no canal e confirme abaixo."
            ) {
                // Opening the link does not set the confirmation. The checkbox below is set only
                // by the user's tick via onTelegramConfirmed.
                Button(onClick = { onOpenCommunityLink(telegramChannelUrl) }, modifier = Modifier.fillMaxWidth()) {
                    telegramJoinLabel()
                }
                ConfirmationRow(
                    label = "Estou inscrito no canal do Telegram",
                    checked = state.telegramConfirmed,
                    onCheckedChange = onTelegramConfirmed
                )
            }
            RequirementCard(
                title = "Servidor do Discord",
                description = "Entre no servidor e confirme abaixo."
            ) {
                Button(onClick = { onOpenCommunityLink(discordInviteUrl) }, modifier = Modifier.fillMaxWidth()) {
                    discordJoinLabel()
                }
                ConfirmationRow(
                    label = "Estou inscrito no servidor do Discord",
                    checked = state.discordConfirmed,
                    onCheckedChange = onDiscordConfirmed
                )
            }
            Text(
                "Os downloads serão liberados quando os três requisitos estiverem concluídos.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    } else {
        // Once unlocked, the same guarded WebView is used, but with third-party cookies refused.
        WebScreen(
            downloadsUrl,
            allowedHosts = setOf("store.example"),
            allowThirdPartyCookies = false,
            onDownload = onDownload
        )
    }
}

@Composable
private fun RequirementCard(title: String, description: String, content: @Composable () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
        }
    }
}

@Composable
private fun ConfirmationRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label, modifier = Modifier.padding(start = 6.dp))
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebScreen(
    url: String,
    allowedHosts: Set<String>,
    allowThirdPartyCookies: Boolean,
    onDownload: (String, String, String, String) -> Unit
) {
    val context = LocalContext.current
    // Page load progress from 0 to 100. It is reset to 0 when the url key changes.
    val progress = remember(url) { mutableStateOf(0) }
    val webRef = remember { mutableStateOf<WebView?>(null) }
    // Read during composition, so it changes only when WebScreen recomposes, for example as
    // progress updates while a page loads. When disabled, the root handler takes back and goes
    // home.
    val canGoBack = webRef.value?.canGoBack() == true
    BackHandler(enabled = canGoBack) { webRef.value?.goBack() }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The bar shows only while a load is in progress. Both 0 (start or error reset) and 100
        // (finished) hide it.
        if (progress.value in 1..99) {
            LinearProgressIndicator(
                progress = { progress.value / 100f },
                modifier = Modifier.fillMaxWidth()
            )
        }
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    webRef.value = this
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.setSupportMultipleWindows(false)

                    CookieManager.getInstance().setAcceptCookie(true)
                    // Third-party cookie acceptance follows the caller's flag for this WebView.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, allowThirdPartyCookies)

                    webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            progress.value = newProgress
                        }
                        override fun onCreateWindow(
                            view: WebView?,
                            isDialog: Boolean,
                            isUserGesture: Boolean,
                            resultMsg: android.os.Message?
                        ): Boolean = false
                    }

                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest
                        ): Boolean {
                            // Subframe loads are never intercepted; only top-level navigations are
                            // checked.
                            if (!request.isForMainFrame) return false
                            val uri = request.url
                            val host = uri.host?.lowercase(Locale.ROOT) ?: return true
                            // Exact match, so a subdomain of an allowed host is still sent
                            // outside.
                            val authorized = allowedHosts.any { host == it }
                            if (!authorized) {
                                // Off-list links open in an external browsable activity. If none
                                // resolves, nothing opens, but the in-WebView load is still
                                // cancelled.
                                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                                    addCategory(Intent.CATEGORY_BROWSABLE)
                                }
                                if (intent.resolveActivity(context.packageManager) != null) {
                                    context.startActivity(intent)
                                }
                                return true
                            }
                            return false
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError
                        ) {
                            // Resetting to 0 hides the progress bar after a failed load.
                            progress.value = 0
                        }
                    }

                    // Unlike the app view, all four download values go to the caller's onDownload.
                    setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, _ ->
                        onDownload(downloadUrl, userAgent, contentDisposition, mimeType)
                    }
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { }
        )
    }

    // Destroys this WebView when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            disposeWebScreen(webRef)
        }
    }
}

/**
 * Lower-cased host of a URL, or an empty string when parsing fails or there is no host.
 */
private fun hostDe(url: String): String =
    runCatching { Uri.parse(url).host?.lowercase(Locale.ROOT) ?: "" }.getOrDefault("")

// Monta a URL que o WebView carrega: base + rota inicial do app; sem rota,
// usa só a base.
private fun montarUrl(base: String, rota: String?): String {
    val limpa = base.trimEnd('/')
    if (rota.isNullOrBlank()) return limpa
    return limpa + "/" + rota.trimStart('/')
}

/**
 * APP shares "LEGIT" with HOME, though APP never draws the top bar.
 */
private fun screenTitle(screen: AppScreen): String = when (screen) {
    AppScreen.APP, AppScreen.HOME -> "LEGIT"
    AppScreen.STORE -> "Loja"
    AppScreen.DOWNLOADS -> "Downloads e Tutoriais"
}

@Composable
private fun loadingOverlay() = Splash()

@Composable
private fun retryLabel() = Text("Tentar de novo")

@Composable
private fun backLabel() = Text("Voltar")

@Composable
private fun confirmLabel() = Text("OK")

@Composable
private fun alertTitle() = Text("LEGIT", fontWeight = FontWeight.Bold)

@Composable
private fun telegramJoinLabel() = Text("Entrar no canal do Telegram")

@Composable
private fun discordJoinLabel() = Text("Entrar no servidor do Discord")

@Composable
private fun homeHeader() {
    Column(modifier = Modifier.padding(bottom = 6.dp)) {
        Text("Olá!", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("O que você quer fazer?", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun HomeMenuItem(card: Triple<String, String, AppScreen>, viewModel: LegitViewModel) {
    Card(
        onClick = { viewModel.navigate(card.third) },
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Text(
            "${card.first} ${card.second}".trim(),
            modifier = Modifier.padding(20.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

// Libera o WebView quando a tela sai de cena; o do app também perde a bridge JS.
private fun disposeAppWebView(webRef: MutableState<WebView?>) {
    // The bridge is removed before the WebView is destroyed.
    webRef.value?.removeJavascriptInterface("LegitBridge")
    disposeWebScreen(webRef)
}

private fun disposeWebScreen(webRef: MutableState<WebView?>) {
    // stopLoading runs before destroy, and the reference is then cleared so later back, retry or
    // dispose calls through ?. do nothing.
    webRef.value?.apply {
        stopLoading()
        destroy()
    }
    webRef.value = null
}
