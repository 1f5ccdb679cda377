package com.alrarel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.math.abs

/**
 * نوتیف پیام + صدای پیام اختصاصی — صدا با MediaPlayer پخش می‌شه و اگه نشد Ringtone پشتیبانه.
 */
object ChatNotifier {
  // شناسهٔ کانال نوتیف پیام؛ کانال‌های قدیمی‌تر (LEGACY_CHANNELS) حذف می‌شن.
  const val CHANNEL_ID = "alrarel_chat_v4"
  const val LISTEN_CHANNEL_ID = "alrarel_chat_listen" // کانال بی‌صدا + کم‌اهمیت فقط برای نوتیف سرویس فعّال بودن پیام‌رسان
  private val LEGACY_CHANNELS = listOf("alrarel_chat", "alrarel_chat_v2", "alrarel_chat_v3")

  // فلگ‌های Intent بازکردن اپ: NEW_TASK + SINGLE_TOP.
  private const val OPEN_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

  /** کانال‌ها را می‌سازد؛ کانال پیام با اهمیت HIGH، صدا، لرزش و LED. */
  fun ensureChannel(context: Context) {
    // Channels exist only from API 26; below that, the priority, sound and vibration set on each
    // notification are used instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    // A channel's sound and importance cannot be changed once it exists, so a new sound needs a
    // new channel id, and the old ids are deleted here.
    for (id in LEGACY_CHANNELS) {
      if (nm.getNotificationChannel(id) != null) nm.deleteNotificationChannel(id)
    }
    val soundUri = soundUri(context)
    val attrs =
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    // Creating a channel with an existing id changes only its name and description, so calling
    // this on every notification is harmless.
    val ch =
      NotificationChannel(
        CHANNEL_ID,
        "\u067e\u06cc\u0627\u0645\u200c\u0631\u0633\u0627\u0646 \u06a9\u0627\u0631\u062a\u0641\u0627",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description =
          "\u0627\u0639\u0644\u0627\u0646 \u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u062c\u062f\u06cc\u062f \u0628\u0627 \u0635\u062f\u0627\u06cc \u0627\u062e\u062a\u0635\u0627\u0635\u06cc \u067e\u06cc\u0627\u0645\u200c\u0631\u0633\u0627\u0646"
        enableVibration(true)
        // لرزش کوتاه/بلند/کوتاه.
        vibrationPattern = longArrayOf(0, 160, 70, 220)
        enableLights(true)
        lightColor = 0xFF2563EB.toInt()
        setSound(soundUri, attrs)
        setShowBadge(true)
        lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
      }
    nm.createNotificationChannel(ch)
    // کانال بی‌صدا و بی‌لرزش با کمترین اهمیت برای نوتیف فعّال بودن سرویس پیام‌رسان.
    val svcCh =
      NotificationChannel(
        LISTEN_CHANNEL_ID,
        "\u0641\u0639\u0627\u0644 \u0628\u0648\u062f\u0646 \u067e\u06cc\u0627\u0645\u200c\u0631\u0633\u0627\u0646",
        NotificationManager.IMPORTANCE_MIN,
      ).apply {
        description =
          "\u0627\u062a\u0635\u0627\u0644 \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u067e\u06cc\u0627\u0645"
        // Passing null for the sound makes this channel silent.
        setSound(null, null)
        enableVibration(false)
        setShowBadge(false)
      }
    nm.createNotificationChannel(svcCh)
  }

  /** آدرس صدای پیام اختصاصی (res/raw/alrarel_message). */
  fun soundUri(context: Context): Uri =
    Uri.parse("android.resource://${context.packageName}/${R.raw.alrarel_message}")

  fun playMessageSound(context: Context) {
    // Only the application context is held by the posted task, not the caller's context.
    val app = context.applicationContext
    val uri = soundUri(app)
    // پخش روی نخ اصلی.
    Handler(Looper.getMainLooper()).post {
      // اگه MediaPlayer شکست بخوره، Ringtone پشتیبانه.
      // A player that can't be made falls back too: mp!! throws inside the catch, as the constructor did.
      val mp = runCatching { MediaPlayer() }.getOrNull()
      runCatching {
        mp!!.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
            .build(),
        )
        mp.setDataSource(app, uri)
        mp.setOnCompletionListener { it.release() }
        // Returning true marks the error as handled, so the completion listener does not run and
        // the player is not released twice.
        mp.setOnErrorListener { player, _, _ ->
          player.release()
          // پشتیبان: پخش با Ringtone.
          runCatching { RingtoneManager.getRingtone(app, uri)?.play() }
          true
        }
        mp.prepare()
        mp.start()
      }.onFailure {
        // Also covers setup failures such as setDataSource or prepare throwing; the player is released.
        mp?.release()
        runCatching { RingtoneManager.getRingtone(app, uri)?.play() }
      }
    }
  }

  /** آدرس صدای لمس (res/raw/chat_tap). */
  fun tapSoundUri(context: Context): Uri =
    Uri.parse("android.resource://${context.packageName}/${R.raw.chat_tap}")

  /** صدای لمس، جدا از صدای پیام. */
  fun playTapSound(context: Context) {
    val app = context.applicationContext
    Handler(Looper.getMainLooper()).post {
      runCatching { MediaPlayer() }.getOrNull()?.apply {
        runCatching {
          setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
          )
          setDataSource(app, tapSoundUri(app))
          // Plays at 60% of the stream volume on both channels.
          setVolume(0.6f, 0.6f)
          setOnCompletionListener { it.release() }
          setOnErrorListener { player, _, _ ->
            player.release()
            true
          }
          prepare()
          start()
        }.onFailure { release() }
      }
    }
  }

  /** نوتیف پیام جدید (با صدا/لرزش). بازکردن اپ دقیقاً همین گفتگو را باز می‌کند. */
  fun show(
    context: Context,
    conversationId: Long,
    title: String,
    body: String,
    otherUserId: Long,
    otherName: String?,
  ) {
    val app = context.applicationContext
    // Makes sure the channel exists before notify, because the builder only names CHANNEL_ID.
    ensureChannel(app)
    val notifyManager = NotificationManagerCompat.from(app)
    val open =
      Intent(app, MainActivity::class.java).apply {
        action = ACTION_OPEN_CHAT
        flags = OPEN_FLAGS
        putExtra(EXTRA_CONVERSATION_ID, conversationId)
        putExtra(EXTRA_OTHER_USER_ID, otherUserId)
        putExtra(EXTRA_OTHER_NAME, otherName)
      }
    // The request code differs per conversation. Otherwise intents with the same action would
    // share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the earlier conversation's
    // extras.
    val operation =
      PendingIntent.getActivity(
        app, notifyId(conversationId), open,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    val uri = soundUri(app)

    // From API 26 the channel's sound, vibration and importance take precedence over these builder
    // settings.
    val noty =
      NotificationCompat.Builder(app, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_message)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setContentIntent(operation)
        .setPriority(NotificationCompat.PRIORITY_HIGH) // برای API<26 که کانال ندارد
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setSound(uri)
        .setVibrate(longArrayOf(0, 160, 70, 220)) // هماهنگ با کانال
        .setOnlyAlertOnce(false)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .build()
    // The message sound below still plays when notifications are disabled.
    if (notifyManager.areNotificationsEnabled()) {
      // خطای نمایش نوتیف نادیده گرفته می‌شود.
      runCatching { notifyManager.notify(notifyId(conversationId), noty) }
    }

    // صدای پیام هم‌زمان با نوتیف.
    playMessageSound(app)
  }

  /** نوتیف صندوق پیام؛ با cardId مثبت همان کارت باز می‌شود. */
  fun showInbox(context: Context, title: String, body: String, cardId: Long = 0) {
    val app = context.applicationContext
    ensureChannel(app)
    val notifyManager = NotificationManagerCompat.from(app)
    val open =
      Intent(app, MainActivity::class.java).apply {
        // Different actions plus different request codes keep card and plain inbox PendingIntents
        // separate.
        action = if (cardId > 0) ACTION_OPEN_CARD else ACTION_OPEN_INBOX
        flags = OPEN_FLAGS
        putExtra(EXTRA_OPEN_INBOX, true)
        if (cardId > 0) putExtra(EXTRA_CARD_ID, cardId)
      }
    // The XOR keeps a card's id apart from a conversation with the same number. For cardId 5,
    // 0xC4ED0005 hashes to the Int -991100923, which gives id 991100923. Every inbox notification
    // without a card shares 72001, so each one replaces the previous one.
    val inboxId = if (cardId > 0) notifyId(cardId xor 0xC4ED_0000L) else INBOX_NOTIFY_ID
    val operation = PendingIntent.getActivity(app, inboxId, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val uri = soundUri(app)
    val noty =
      NotificationCompat.Builder(app, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_message)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setContentIntent(operation)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_SOCIAL)
        .setSound(uri)
        .setVibrate(longArrayOf(0, 160, 70, 220))
        .setOnlyAlertOnce(false)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .build()
    if (notifyManager.areNotificationsEnabled()) {
      runCatching { notifyManager.notify(inboxId, noty) }
    }
    playMessageSound(app)
  }

  fun cancel(context: Context, conversationId: Long) {
    // Zero or negative ids never get a notification from show's callers here, so nothing is
    // cancelled for them.
    if (conversationId <= 0) return
    NotificationManagerCompat.from(context.applicationContext).cancel(notifyId(conversationId))
  }

  const val ACTION_OPEN_CHAT = "com.alrarel.app.OPEN_CHAT"
  const val ACTION_OPEN_INBOX = "com.alrarel.app.OPEN_INBOX"
  const val ACTION_OPEN_CARD = "com.alrarel.app.OPEN_CARD"
  const val EXTRA_CONVERSATION_ID = "conversation_id"
  const val EXTRA_OTHER_USER_ID = "other_user_id"
  const val EXTRA_OTHER_NAME = "other_name"
  const val EXTRA_CARD_ID = "card_id"
  const val EXTRA_OPEN_INBOX = "open_inbox"
  /**
   * This is also notifyId's fallback. A value whose hash is Int.MIN_VALUE therefore shares its
   * slot with plain inbox notifications. Small positive ids map to themselves, for example 42
   * gives 42.
   */
  private const val INBOX_NOTIFY_ID = 72001

  // شناسهٔ نوتیف نامنفی از روی مقدار؛ Int.MIN_VALUE قدرمطلق ندارد.
  private fun notifyId(value: Long): Int = value.hashCode().let { if (it == Int.MIN_VALUE) INBOX_NOTIFY_ID else abs(it) }
}
