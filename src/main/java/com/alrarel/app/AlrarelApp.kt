package com.alrarel.app

import android.app.Application
import android.content.Context
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.alrarel.app.data.ApiClient
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatEvents
import com.alrarel.app.data.ChatSocket
import com.alrarel.app.data.MediaVault
import com.alrarel.app.data.Network
import com.alrarel.app.data.OfflineStore
import com.alrarel.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject

/**
 * کلاس اصلی اپ — نشست، ذخیرهٔ آفلاین، رسانه، API و سوکت چت یک‌بار این‌جا ساخته می‌شوند.
 */
class AlrarelApp : Application() {
  /**
   * Assigned only in onCreate; reading any of these before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var session: Session
    private set
  lateinit var store: OfflineStore
    private set
  lateinit var media: MediaVault
    private set
  lateinit var api: AlrarelApi
    private set
  lateinit var chatSocket: ChatSocket
    private set

  /**
   * SupervisorJob keeps one failed child from cancelling the others, so the scope stays usable for
   * every later task.
   */
  private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * شناسهٔ گفتگویی که کاربر الآن داخلش هست.
   * 0 یعنی داخل هیچ گفتگویی نیست.
   */
  @Volatile var openConversationId: Long = 0L

  /** اپ الآن روی صفحه هست یا نه. */
  @Volatile var appVisible: Boolean = false

  /**
   * شنونده‌ی پیام‌های جدید روی WebSocket.
   * null یعنی الآن کسی گوش نمی‌ده.
   */
  @Volatile var onIncomingChat: ((JSONObject) -> Unit)? = null

  override fun onCreate() {
    super.onCreate()
    // Order matters: store, api and chatSocket all take session, so Session must exist before
    // them.
    Network.init(this)
    session = Session(this)
    store = OfflineStore(this, session)
    media = MediaVault(this, ioScope)
    api = ApiClient.create(session)
    chatSocket = ChatSocket(session)
    // هر پیام ورودی سوکت → ذخیره در حافظهٔ آفلاین و نگه‌داشتن فایل پیوستش.
    ChatEvents.onPersist = { msg ->
      store.putMessage(msg)
      // The persist hook reads store and media, so it is registered only after both are assigned.
      media.remember(msg.attachmentUrl)
    }
    // کش حافظه و کش دیسک بزرگ (۸۰ مگابایت) برای همهٔ تصاویر.
    Coil.setImageLoader(
      ImageLoader.Builder(this)
        .memoryCache {
          // The memory cache may use up to 20% of the memory available to the app.
          MemoryCache.Builder(this)
            .maxSizePercent(0.20)
            .build()
        }
        .diskCache {
          // 80 * 1024 * 1024 = 83,886,080 bytes on disk under cacheDir/images.
          DiskCache.Builder()
            .directory(cacheDir.resolve("images"))
            .maxSizeBytes(80 * 1024 * 1024L)
            .build()
        }
        .respectCacheHeaders(false) // به هدرهای سرور تکیه نکن — همیشه همون کش رو بده
        .build(),
    )
    // کانال نوتیف پیام با صدا/لرزش اختصاصی.
    ChatNotifier.ensureChannel(this)
    // اگر کاربر وارد شده، سرویس پیش‌زمینهٔ چت را روشن کن.
    if (session.isLoggedIn) ChatService.start(this)
  }
}

/** دسترسی کوتاه به AlrarelApp از Application. */
val Application.alrarel: AlrarelApp get() = this as AlrarelApp

/** دسترسی کوتاه به AlrarelApp از هر Context (از طریق applicationContext). */
val Context.alrarelApp: AlrarelApp get() = applicationContext as AlrarelApp
