package site.fendetro.notif

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import site.fendetro.MainActivity
import site.fendetro.R
import site.fendetro.vpn.OrthVpnService
import site.fendetro.vpn.TunnelStats

/**
 * Постоянная нотификация [OrthVpnService]: состояние, сервер и скорости,
 * нажатие открывает приложение, кнопка «Отключить» гасит туннель.
 */
object VpnNotification {

    private const val CHANNEL_ID = "vpn_status"

    /** Тот же id, с которым [OrthVpnService] вызывает startForeground. */
    internal const val NOTIFICATION_ID = 1001

    fun build(context: Context, connecting: Boolean, serverName: String, stats: TunnelStats?): Notification {
        // Creating an existing channel again changes nothing, so it is done on every build.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Состояние VPN")
                .setShowBadge(false)
                .build()
        )
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val disconnect = PendingIntent.getService(
            context, 1,
            Intent(context, OrthVpnService::class.java).setAction(OrthVpnService.ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val state = when {
            connecting -> "Подключение…"
            stats?.isDegraded == true -> "Связь нестабильна"
            else -> "Подключено"
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("$state · $serverName")
            // TunnelStats speeds are bytes per second scaled by 10^6.
            .apply { stats?.let { setContentText("↑ ${it.upFormatted}  ↓ ${it.downFormatted} МБ/с") } }
            .setContentIntent(open)
            .addAction(0, "Отключить", disconnect)
            .setOngoing(true)
            // Updated every second: only the first post may make a sound.
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /** Обновляет уже показанную нотификацию свежей статистикой. */
    fun update(context: Context, serverName: String, stats: TunnelStats) {
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, build(context, false, serverName, stats))
    }
}
