/*
 * Handles Firebase Cloud Messaging events. Data messages flagged with isMsg become a high-priority
 * notification that opens MainActivity. A refreshed token is stored in DeviceConfig's preferences
 * and sent to the server through pushTokenAPI. Both paths rely on DeviceConfig.sharedPref already
 * being set.
 */
package fr.dratelor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMService: FirebaseMessagingService() {
    companion object {
        private const val TAG = "FCMService"
    }
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i(TAG, "FCM Push Received")
        if (remoteMessage.data.isNotEmpty()) {

            // Only the presence of isMsg counts, not its value; such messages must also carry
            // title and body, or the !! below throws.
            if (remoteMessage.data.containsKey("isMsg")) {
                val nTitle = remoteMessage.data["title"]!!
                val nBody = remoteMessage.data["body"]!!
                sendNotification(nTitle, nBody)
            }

            Log.d(TAG, "Push Notification data payload: " + remoteMessage.data)
        }
    }


    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed FCM token: $token")

        // Skipped without error when sharedPref is null.
        val editor = DeviceConfig.sharedPref?.edit()
        editor?.putString("MsgToken", token)
        editor?.commit()

        // Uploads the new token so the server has the current one for this device.
        DeviceConfig.pushTokenAPI(applicationContext, token)
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(title: String, messageBody: String) {
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, the activities above it are closed instead of a
        // new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this intent be used once, so only the first tap on a notification
        // opens the app.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT)

        val channelId = "Alert"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setSound(defaultSoundUri)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                "Alerts",
                NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed ID 0 means each new notification replaces the one before it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

}
