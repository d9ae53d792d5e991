/*
 * Runs a foreground service that shows a low-importance ongoing notification; tapping it reopens
 * MainActivity. iniciar starts it as a foreground service and parar stops it. onStartCommand
 * builds the channel and notification and calls startForeground, which a service started this way
 * has to do promptly. The service cannot be bound, and the system does not recreate it after
 * killing it.
 */
package xyz.dalrinix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import xyz.dalrinix.app.MainActivity
import xyz.dalrinix.app.R

/**
 * Serviço em primeiro plano enquanto um jogo aberto pelo app está rodando: mostra uma notificação
 * fixa que traz a LEGIT de volta quando tocada. MainActivity o encerra ao voltar.
 */
class LegitSessionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists does not add a new one, so repeating this on
        // every start command is harmless.
        val canal = NotificationChannel(
            CHANNEL_SESSION,
            getString(R.string.notification_channel_session),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = getString(R.string.notification_channel_session_description) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(canal)

        // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity when it is already at the top of the task
        // instead of stacking a new copy. FLAG_UPDATE_CURRENT refreshes the single request-code-0
        // PendingIntent.
        val voltar = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notificacao = Notification.Builder(this, CHANNEL_SESSION)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.session_notification_title))
            .setContentText(getString(R.string.session_notification_text))
            .setContentIntent(voltar)
            .setOngoing(true)
            .build()
        // Every start uses the same NOTIFICATION_ID, so a repeated start replaces the notification
        // instead of adding another.
        startForeground(NOTIFICATION_ID, notificacao)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_SESSION = "legit_session"
        private const val NOTIFICATION_ID = 1001

        fun iniciar(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LegitSessionService::class.java))
        }

        fun parar(context: Context) {
            context.stopService(Intent(context, LegitSessionService::class.java))
        }
    }
}
