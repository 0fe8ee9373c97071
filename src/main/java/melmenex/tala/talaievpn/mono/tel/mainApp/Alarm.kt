/*
 * Receives an alarm broadcast, stops the VPN service and posts a high-priority alert in the user's
 * saved language that opens BaseActivity. setOnetimeAlarm schedules this broadcast as an RTC
 * wakeup alarm and records its time in MMKV under "last_alarm". cancelAlarm removes that alarm.
 * Both methods build a PendingIntent for this receiver with request code 0. Extras are ignored
 * when PendingIntents are matched, so cancelAlarm finds the one set with the onetime extra.
 * onReceive must store language before showNotification reads it.
 */
package melmenex.tala.talaievpn.mono.tel.mainApp

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.tencent.mmkv.MMKV
import java.util.Locale
import logging.AppLog
import melmenex.tala.talaievpn.mono.tel.R
import melmenex.tala.talaievpn.mono.tel.v2.util.Utils

class Alarm : BroadcastReceiver() {
    private val onetimeExtra = "onetime"
    /**
     * The MMKV store is opened on first use, not when the receiver is created.
     */
    private val mmkvLazy = lazy(MmkvSupplier)
    private val mmkv: MMKV get() = mmkvLazy.value

    override fun onReceive(context: Context?, intent: Intent?) {
        val powerManager = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "AppName:tag"
        )
        // The timeout releases the lock on its own if the release call below is never reached.
        wakeLock.acquire((10 * 60 * 1000L /*10 minutes*/))
        val settings = context.getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE)
        // showNotification reads this field, so it must be set before that call.
        language = settings.getString("lang", "")
        Utils.stopVService(context)
        showNotification(context)
        wakeLock.release()
    }

    private var language: String? = null
    private val notificationId = 712398
    private fun showNotification(context: Context) {
        val notifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The body string is formatted with the localized app name as its argument.
        val alertText = String.format(
            getLocalizedString(Locale(language!!),R.string.notif_body_alert,context),
            getLocalizedString(Locale(language!!),R.string.app_name,context)
        )
        val openAppIntent = Intent(context, BaseActivity::class.java).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            action = Intent.ACTION_MAIN
        }
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
        // The activity opens with its declared parent stack behind it.
        val pendingIntent = TaskStackBuilder.create(context).run {
            addNextIntentWithParentStack(openAppIntent)
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on;
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
            getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notificationChannelId = "DCALERT:melmenex.tala.talaievpn.mono.tel"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                notificationChannelId,
                alertText,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableVibration(true)
                setSound(soundUri, audioAttributes)
            }
            // Creating a channel that already exists only updates its name, so sound, vibration
            // and importance stay as first created.
            notifyManager.createNotificationChannel(notificationChannel)
        }
        val notification: Notification
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context,  notificationChannelId)
            .setContentTitle(
                getLocalizedString(Locale(language!!),R.string.notif_title_alert,context)
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentText(
                alertText
            )
            .setSmallIcon(R.drawable.ic_service_active)
            .setContentIntent(pendingIntent)
            .setShowWhen(true)
            .setAutoCancel(true)

        notification = builder.build()
        // The fixed id makes each new alert replace the previous one.
        notifyManager.notify(
            notificationId,
            notification
        )
    }

    fun cancelAlarm(context: Context) {
        val intent = Intent(context, Alarm::class.java)

        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi)
    }

    /**
     * Resolves the text through a context built from a copy of the current configuration with the
     * given locale, so the app's own configuration is left unchanged.
     */
    fun getLocalizedString(desiredLocale: Locale?, resId: Int, context: Context): String {
        val conf = Configuration(context.resources.configuration)
        conf.setLocale(desiredLocale)
        val localizedContext = context.createConfigurationContext(conf)
        return localizedContext.getText(resId).toString()
    }
    fun setOnetimeAlarm(context: Context, alarmTimeMilli: Long) {
        AppLog.d("alarm set onetime")
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, Alarm::class.java).apply {
            putExtra(onetimeExtra, true)
        }
        val pendingIntent =
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        // Stored before scheduling, so the pending alarm time can be read back from the shared
        // store.
        mmkv.encode("last_alarm", alarmTimeMilli)
        am.set(
            AlarmManager.RTC_WAKEUP,
            alarmTimeMilli,
            pendingIntent
        )
    }
}
