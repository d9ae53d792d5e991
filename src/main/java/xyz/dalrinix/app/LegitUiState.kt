package xyz.dalrinix.app

data class LegitUiState(
    val screen: AppScreen = AppScreen.APP,
    val notificationsAllowed: Boolean = false,
    val telegramConfirmed: Boolean = false,
    val discordConfirmed: Boolean = false,
    val appCarregando: Boolean = true,
    /** Package name do jogo em execucao, ou null. */
    val jogoEmExecucao: String? = null,
    /** Rota pendente a ser aberta no app, ou null. */
    val rotaInicialDoApp: String? = null,
    val message: String? = null,
) {
    /**
     * All three flags default to false, so downloads stay locked until every requirement is met.
     */
    val downloadsUnlocked get() = notificationsAllowed && telegramConfirmed && discordConfirmed
}
