/*
 * Stores two flags in private SharedPreferences, one for the Telegram confirmation and one for the
 * Discord confirmation. Both read false until set, and each setter saves asynchronously with
 * apply(). Passing false clears a confirmation, and nothing here links the two flags.
 */
package xyz.dalrinix.app.data

import android.content.Context

/** Confirmações de Telegram e Discord da tela Downloads, guardadas entre execuções. */
class DownloadRequirementsStore(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun telegramConfirmed(): Boolean = preferences.getBoolean(KEY_TELEGRAM, false)

    fun discordConfirmed(): Boolean = preferences.getBoolean(KEY_DISCORD, false)

    fun setTelegramConfirmed(confirmed: Boolean) = preferences.edit().putBoolean(KEY_TELEGRAM, confirmed).apply()

    fun setDiscordConfirmed(confirmed: Boolean) = preferences.edit().putBoolean(KEY_DISCORD, confirmed).apply()

    private companion object {
        const val PREFERENCES_NAME = "legit_download_requirements"
        const val KEY_TELEGRAM = "telegram_confirmed"
        const val KEY_DISCORD = "discord_confirmed"
    }
}
