/*
 * Posts system notifications for friend requests and conversation messages on two channels that
 * ensureChannels registers; on Android 8+ it must run before posting, or nothing is shown. Both
 * public entry points turn a string id into an Int through hashCode and pass it to notify. That
 * Int serves as both the notification id and the PendingIntent request code, so a newer post for
 * the same conversation or request replaces the older one. Failures are caught: channel creation
 * fails silently, and posting logs a warning.
 */
package com.lantezo.app.core.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lantezo.app.MainActivity
import com.lantezo.app.R

/**
 * 系统通知：收到好友请求 / 联系人消息时弹系统通知。
 * <p>
 * 说明：
 * - 需权限 POST_NOTIFICATIONS（Android 13+）；
 * - 消息通知以会话 id 作为通知 id，同会话的新通知覆盖旧通知，避免刷屏。
 */
object NotificationHelper {

    private const val TAG = "Notify"

    const val CHANNEL_FRIEND_REQUEST = "friend_request"
    const val CHANNEL_MESSAGE = "message"

    /** 创建通知渠道（幂等，Android 8+） */
    fun ensureChannels(context: Context) {
        // A missing NotificationManager skips channel setup with no error.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channels = listOf(
            NotificationChannel(
                CHANNEL_FRIEND_REQUEST,
                context.getString(R.string.notify_channel_friend_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = context.getString(R.string.notify_channel_friend_desc) },
            NotificationChannel(
                CHANNEL_MESSAGE,
                context.getString(R.string.notify_channel_message_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = context.getString(R.string.notify_channel_message_desc) }
        )
        runCatching { nm.createNotificationChannels(channels) }
    }

    /** 收到好友请求通知 */
    fun notifyFriendRequest(context: Context, requestId: String, fromNickname: String) {
        val title = context.getString(R.string.notify_friend_request_title)
        val text = context.getString(R.string.notify_friend_request_text, fromNickname)
        notify(context, CHANNEL_FRIEND_REQUEST, requestId.hashCode(), title, text)
    }

    /** 联系人会话新消息通知（按会话聚合）；[sound] 为 false 时静默。 */
    fun notifyMessage(context: Context, conversationId: String, title: String, text: String, sound: Boolean = true) {
        notify(context, CHANNEL_MESSAGE, conversationId.hashCode(), title, text, silent = !sound)
    }

    private fun notify(
        context: Context,
        channelId: String,
        id: Int,
        title: String,
        text: String,
        silent: Boolean = false
    ) {
        runCatching {
            val nm = NotificationManagerCompat.from(context)
            // This return leaves notify itself, so when notifications are disabled the post is
            // dropped without a log entry.
            if (!nm.areNotificationsEnabled()) return
            val launch = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Reusing id as the request code keeps one PendingIntent per conversation, and
            // FLAG_UPDATE_CURRENT refreshes it; FLAG_IMMUTABLE is required on Android 12+.
            val pending = PendingIntent.getActivity(
                context,
                id,
                launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSilent(silent)
                .build()
            nm.notify(id, notification)
        }.onFailure { Logger.w(TAG, "通知发送失败（可能未授权）", it) }
    }
}
