/*
 * Posts and removes a single setup reminder that opens the main screen when tapped. show makes
 * sure the notification channel exists, builds the notification with an immutable tap intent and
 * posts it under a fixed id. cancel removes it by that same id, and a second show replaces the
 * reminder rather than stacking another.
 */
package app.garlerex.keyboard.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.garlerex.keyboard.R
import app.garlerex.keyboard.ui.MainActivity

/** The "finish setting up the keyboard" notification that [NudgeWorker] posts. */
object ActivationNudge {
    private const val CHANNEL = "setup"
    private const val ID = 4101

    fun show(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists leaves it in place, so calling show repeatedly is
        // harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Setup reminders", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_relay_mark)
            .setContentTitle("Finish setting up Relay")
            .setContentText("Turn on the Relay keyboard to insert your details in one tap.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Without the notification permission there is simply no reminder.
        runCatching { NotificationManagerCompat.from(context).notify(ID, notification) }
    }

    fun cancel(context: Context) = NotificationManagerCompat.from(context).cancel(ID)
}
