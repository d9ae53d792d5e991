/*
 * Registers the downloads notification channel when the app process starts, so notifications
 * posted with that channel id have a channel to land in.
 */
package xyz.dalrinix.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class LegitApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            CHANNEL_DOWNLOADS,
            getString(R.string.notification_channel_downloads),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = "Progresso de downloads e assistência de instalação." }
        // Re-creating a channel with an existing id only updates its name and description.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object { const val CHANNEL_DOWNLOADS = "legit_downloads" }
}
