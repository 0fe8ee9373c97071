/*
 * Sets up process-wide state when the application starts: a silent, low-importance notification
 * channel on Android 8.0 and later, vector drawables loaded from resources, and MMKV storage,
 * which must be initialized before any code opens an MMKV instance.
 */
package melmenex.tala.talaievpn.mono.tel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.tencent.mmkv.MMKV
import java.util.Random

class App : MultiDexApplication() {
    private val TAG = "AppOpenAdManager"

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        MMKV.initialize(this)
    }




    private fun createNotificationChannel() {
        // Any failure here is swallowed, so startup continues without the channel.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The visible channel name is the id with its dots removed.
                val name: String = channelId.replace(".", "")
                val mChannel =
                    NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW)
                mChannel.setSound(null, null)
                notificationManager = getSystemService(NotificationManager::class.java)
                notificationManager?.createNotificationChannel(mChannel)
            }
        }
        catch (_: Exception){}

    }
    companion object{
        private val channelId  = "melmenex.tala.talaievpn.mono.tel"
        /**
         * Fixed once per process when the companion is first loaded; nextInt(601) yields 0 to 600,
         * so the value falls between 200 and 800.
         */
        @JvmField
        val randomDelayMs = Random().nextInt(601) + 200
        private var notificationManager : NotificationManager? = null
    }
}
