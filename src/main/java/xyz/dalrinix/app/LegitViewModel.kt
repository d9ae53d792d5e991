/*
 * Holds the app's whole UI state in one StateFlow that screens observe. The Telegram and Discord
 * confirmations are the only fields read from and written back to DownloadRequirementsStore. Every
 * other field starts at its default on each launch. Each action replaces the state with a copy
 * that changes only its own fields.
 */
package xyz.dalrinix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import xyz.dalrinix.app.data.DownloadRequirementsStore

class LegitViewModel(application: Application) : AndroidViewModel(application) {
    private val requirementsStore = DownloadRequirementsStore(application)
    private val _state = MutableStateFlow(
        LegitUiState(
            telegramConfirmed = requirementsStore.telegramConfirmed(),
            discordConfirmed = requirementsStore.discordConfirmed(),
        ),
    )
    val state: StateFlow<LegitUiState> = _state.asStateFlow()

    fun navigate(screen: AppScreen) { _state.value = _state.value.copy(screen = screen) }
    fun goHome() = navigate(AppScreen.HOME)

    /** Abre a aba do app, opcionalmente com uma rota inicial. */
    fun abrirApp(rota: String? = null) {
        // Screen and route change in one copy, so observers never see the APP screen paired with
        // an old route. Passing null clears any pending route.
        _state.value = _state.value.copy(screen = AppScreen.APP, rotaInicialDoApp = rota)
    }
    fun abrirLoja() = navigate(AppScreen.STORE)
    fun appCarregou() { _state.value = _state.value.copy(appCarregando = false) }
    fun setNotificationsAllowed(allowed: Boolean) { _state.value = _state.value.copy(notificationsAllowed = allowed) }
    fun setTelegramConfirmed(confirmed: Boolean) { requirementsStore.setTelegramConfirmed(confirmed); _state.value = _state.value.copy(telegramConfirmed = confirmed) }
    fun setDiscordConfirmed(confirmed: Boolean) { requirementsStore.setDiscordConfirmed(confirmed); _state.value = _state.value.copy(discordConfirmed = confirmed) }

    fun marcarJogoEmExecucao(packageName: String) { _state.value = _state.value.copy(jogoEmExecucao = packageName) }
    fun marcarJogoEncerrado() {
        // The null check skips a needless copy. StateFlow would also drop an equal value.
        if (_state.value.jogoEmExecucao != null) _state.value = _state.value.copy(jogoEmExecucao = null)
    }
    fun showMessage(message: String) { _state.value = _state.value.copy(message = message) }
    fun dismissMessage() { _state.value = _state.value.copy(message = null) }
}
