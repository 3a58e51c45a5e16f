/*
 * Runs a started service that, while it lives, calls FeedSync.sync every 30 seconds when the user
 * is logged in, and watches the local count of unseen messages. Two coroutines share one IO scope.
 * The poll loop fills the feed table, and the count collector reacts to what lands there by
 * posting, keeping or removing a single notification. The poll job also marks that the service is
 * already running, and onDestroy cancels both coroutines.
 */
package us.zalnonix.promoters.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import us.zalnonix.promoters.App

/**
 * Keeps the chat current while the app runs: pulls the feed every half minute and posts a
 * notification when more unseen messages from others arrive; tapping it opens the chat.
 */
class ChatService : Service() {
    companion object {
        private const val CHANNEL = "chat"
        private const val ID = 2

        /** Starts the poller; calling it again while it runs does nothing more. */
        fun start(ctx: Context) {
            // startService can throw when the app may not start a background service; that failure
            // is swallowed and no poller runs then.
            runCatching { ctx.startService(Intent(ctx, ChatService::class.java)) }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var poll: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeat start finds the loop already running and launches nothing more.
        if (poll != null) return START_NOT_STICKY
        val app = App.instance
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT))
        // FeedSync.sync catches its own failures, so only cancellation ends this loop.
        poll = scope.launch {
            while (true) {
                if (app.prefs.isLoggedIn()) FeedSync.sync(app)
                delay(30_000L)
            }
        }
        scope.launch {
            var shown = 0
            // Notifies only on a rise: shown 2 then n 3 posts "3 new messages"; n 1 after that
            // just lowers shown; n 0 removes the notification.
            app.db.dao().unseenFeed().collect { n ->
                if (n > shown) notify(n)
                else if (n == 0) getSystemService(NotificationManager::class.java).cancel(ID)
                shown = n
            }
        }
        return START_NOT_STICKY
    }

    private fun notify(n: Int) {
        val open = Intent().setClassName(this, "$packageName.ui.ChatActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val note = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(if (n == 1) "New message" else "$n new messages")
            .setContentText("Tap to open the chat")
            .setContentIntent(tap).setAutoCancel(true).build()
        // The fixed ID makes each notify replace the previous one.
        getSystemService(NotificationManager::class.java).notify(ID, note)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
