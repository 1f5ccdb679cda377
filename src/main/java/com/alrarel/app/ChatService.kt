package com.alrarel.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.alrarel.app.data.optBlank
import com.alrarel.app.data.previewText
import com.alrarel.app.data.toChatMessage
import com.alrarel.app.data.unwrapChatPayload
import org.json.JSONObject

/**
 * سرویس پیش‌زمینهٔ چت: سوکت را وصل نگه می‌دارد و برای پیام تازهٔ دیگران نوتیف می‌سازد،
 * مگر آن گفتگو همین الآن روی صفحه باز باشد.
 */
class ChatService : Service() {
  // A message can arrive both as message:new (joined room) and message:notify; one notification each.
  private val notified = LinkedHashSet<Long>()
  private val listener: (JSONObject) -> Unit = { payload -> onMessage(payload) }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    ChatNotifier.ensureChannel(this)
    val noty = NotificationCompat.Builder(this, ChatNotifier.LISTEN_CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_message)
      .setContentTitle(getString(R.string.app_name))
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .build()
    ServiceCompat.startForeground(this, FOREGROUND_ID, noty, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    val socket = application.alrarel.chatSocket
    socket.addNewMessageListener(listener)
    socket.addNotifyListener(listener)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    application.alrarel.chatSocket.connect()
    return START_STICKY
  }

  override fun onDestroy() {
    val socket = application.alrarel.chatSocket
    socket.removeNewMessageListener(listener)
    socket.removeNotifyListener(listener)
    super.onDestroy()
  }

  private fun onMessage(payload: JSONObject) {
    val app = application.alrarel
    val flat = payload.unwrapChatPayload()
    val msg = flat.toChatMessage()
    // A payload without a conversation is an inbox item, not a chat message.
    if (msg.conversationId <= 0L) return showInbox(flat)
    if (msg.id <= 0L || msg.senderId == app.session.userId || !notified.add(msg.id)) return
    if (notified.size > 200) notified.remove(notified.first())
    if (app.appVisible && app.openConversationId == msg.conversationId) return
    val name = flat.optBlank("sender_name")
    ChatNotifier.show(this, msg.conversationId, name ?: getString(R.string.app_name), msg.previewText(), msg.senderId, name)
    app.onIncomingChat?.invoke(payload)
  }

  /** An inbox item from message:notify; a card's notice opens that card. */
  private fun showInbox(item: JSONObject) {
    val cardId = if (item.optString("object_type") == "card") item.optLong("object_id") else 0L
    ChatNotifier.showInbox(this, item.optBlank("title") ?: getString(R.string.app_name), item.optBlank("message").orEmpty(), cardId)
  }

  companion object {
    private const val FOREGROUND_ID = 71001

    /** Starts the service only for a signed-in user; a start the system refuses in the background is dropped. */
    fun start(context: Context) {
      if (!context.alrarelApp.session.isLoggedIn) return
      runCatching { ContextCompat.startForegroundService(context, Intent(context, ChatService::class.java)) }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, ChatService::class.java))
    }

    /** The open conversation's notification goes away. */
    fun reset(context: Context) {
      ChatNotifier.cancel(context, context.alrarelApp.openConversationId)
    }
  }
}
