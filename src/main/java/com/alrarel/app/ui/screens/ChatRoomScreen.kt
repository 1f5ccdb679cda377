package com.alrarel.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.alrarel.app.alrarelApp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatEvents
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.ChatSocket
import com.alrarel.app.data.Conversation
import com.alrarel.app.data.OfflineStore
import com.alrarel.app.ui.CHAT_WINDOW_DAYS
import com.alrarel.app.ui.ChatAttachSheet
import com.alrarel.app.ui.ChatDates
import com.alrarel.app.ui.LinkifiedText
import com.alrarel.app.ui.VOICE_MAX_SECONDS
import com.alrarel.app.ui.VoicePlayer
import com.alrarel.app.ui.VoicePreviewBar
import com.alrarel.app.ui.VoiceRecorder
import com.alrarel.app.ui.VoiceRecordingBar
import com.alrarel.app.ui.isVisualUrl
import com.alrarel.app.ui.isVoiceMessage
import com.alrarel.app.ui.theme.messenger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** A message's time as «12:40» (= ChatDates.clock). */
internal fun clockTime(iso: String?): String = ChatDates.clock(iso)

/** A message's text with its web addresses as links. */
@Composable
internal fun ChatLinkText(text: String, color: Color) {
    LinkifiedText(text = text, color = color, linkColor = Color(0xFF027EB5))
}

/** Long press on a message bubble; the bubble's inner clickables keep their own taps. */
internal fun Modifier.messageLongPress(key: Any, onLongPress: () -> Unit): Modifier = composed {
    val current = rememberUpdatedState(onLongPress)
    pointerInput(key) {
        awaitEachGesture { awaitMessageLongPress { current.value() } }
    }
}

/** Loads the page of messages before the oldest one shown. */
internal suspend fun loadOlder(
    context: Context,
    loadingMore: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>,
    api: AlrarelApi,
    conversation: Conversation,
    notice: MutableState<String?>,
) {
    // Set before the request so the row shows its loading state while it runs.
    loadingMore.value = true
    val oldest = messages.value.firstOrNull()?.id
    val page = runCatching {
        api.messages(conversation.id, perPage = 50, beforeId = oldest, nonce = System.currentTimeMillis()).data
    }.getOrNull()
    if (page == null) {
        notice.value = "بارگذاری پیام‌های قبلی ناموفق بود"
    } else {
        messages.value = OfflineStore.mergeChat(page.messages, messages.value)
        canLoadMore.value = page.hasMore == true
        context.alrarelApp.store.mergeMessages(conversation.id, page.messages)
    }
    loadingMore.value = false
}

/** Merges a message from the socket or ChatEvents into the list by id, and keeps the list at its end. */
internal fun appendIncoming(
    conversation: Conversation,
    context: Context,
    headerState: MutableState<Conversation>,
    messagesState: MutableState<List<ChatMessage>>,
    stickToBottomState: MutableState<Boolean>,
    message: ChatMessage,
) {
    messagesState.value = OfflineStore.mergeChat(messagesState.value, listOf(message))
    stickToBottomState.value = true
}

/**
 * Stops the recorder and shows the recording in the preview bar; with [playAfter] the preview
 * starts playing. A recording that can't be used leaves a notice.
 */
@Suppress("UNUSED_PARAMETER")
internal fun finishRecording(
    recorder: VoiceRecorder,
    recordingState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    voicePlayer: VoicePlayer,
    scope: CoroutineScope,
    uploadingState: MutableState<Boolean>,
    api: AlrarelApi,
    replyToState: MutableState<ChatMessage?>,
    socket: ChatSocket,
    headerState: MutableState<Conversation>,
    conversation: Conversation,
    context: Context,
    messagesState: MutableState<List<ChatMessage>>,
    stickToBottomState: MutableState<Boolean>,
    pendingVoiceState: MutableState<Pair<File, Int>?>,
    playAfter: Boolean,
) {
    recordingState.value = false
    val result = recorder.stop()
    if (result == null) {
        noticeState.value = "ضبط صدا ناموفق بود"
        return
    }
    pendingVoiceState.value = result
    if (playAfter) voicePlayer.toggle("preview:${result.first.name}", result.first.absolutePath)
}

/** Uploads a file and sends it into the conversation as [type] (image, file or voice). */
private suspend fun sendAttachment(
    api: AlrarelApi,
    socket: ChatSocket,
    header: MutableState<Conversation>,
    uploading: MutableState<Boolean>,
    replyTo: MutableState<ChatMessage?>,
    notice: MutableState<String?>,
    part: MultipartBody.Part?,
    type: String,
    duration: Int? = null,
) {
    if (part == null) { notice.value = "فایل خوانده نشد"; return }
    uploading.value = true
    val url = runCatching { api.uploadChatFile(part).data?.url }.getOrNull()
    uploading.value = false
    if (url.isNullOrBlank()) { notice.value = "بارگذاری فایل ناموفق بود"; return }
    socket.send(header.value.id, "", type, url, replyTo.value?.id, duration)
    replyTo.value = null
}

/**
 * One conversation: header with the other user and its menu, the history (cache, then the
 * server, older pages on scroll), live updates over the socket, the composer with replies,
 * edits, attachments and voice messages, and the long-press actions of a message.
 */
@Composable
fun ChatRoomScreen(
    api: AlrarelApi,
    socket: ChatSocket,
    conversation: Conversation,
    onBack: () -> Unit = NoOpCallbackOne,
    onDeleted: () -> Unit = NoOpCallbackTwo,
    onOpenCard: (Long) -> Unit = ChatRoomScreenLongCallback,
    onOpenProfile: (Long) -> Unit = ChatRoomNoOpLongHandler,
) {
    val context = LocalContext.current
    val app = context.alrarelApp
    val session = app.session
    val scope = rememberCoroutineScope()
    val header = remember(conversation.id) { mutableStateOf(conversation) }
    val messages = remember(conversation.id) {
        mutableStateOf(app.store.readMessages(conversation.id).filter { ChatDates.isWithinWindow(it.createdAt, CHAT_WINDOW_DAYS) })
    }
    val loadingMore = remember { mutableStateOf(false) }
    val canLoadMore = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val actionMsg = remember { mutableStateOf<ChatMessage?>(null) }
    val previewUrl = remember { mutableStateOf<String?>(null) }
    val replyTo = remember { mutableStateOf<ChatMessage?>(null) }
    val editing = remember { mutableStateOf<ChatMessage?>(null) }
    val input = remember { mutableStateOf("") }
    val blocked = remember { mutableStateOf(false) }
    val typing = remember { mutableStateOf(false) }
    val incomingTypingJob = remember { mutableStateOf<Job?>(null) }
    val outgoingTypingJob = remember { mutableStateOf<Job?>(null) }
    val stickToBottom = remember { mutableStateOf(true) }
    val myAvatar = remember { mutableStateOf(session.avatarUrl) }
    val recording = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val pendingVoice = remember { mutableStateOf<Pair<File, Int>?>(null) }
    val showAttach = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val voicePlayer = remember { VoicePlayer() }
    val recorder = remember { VoiceRecorder(context.applicationContext) }
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current

    DisposableEffect(Unit) { ChatRoomRecorderDisposable(recorder, voicePlayer) }

    // History: the cache is on screen already; the server's page replaces it.
    LaunchedEffect(conversation.id) {
        socket.connect()
        socket.join(conversation.id)
        runCatching { api.conversation(conversation.id).data }.getOrNull()?.let { d ->
            header.value = header.value.copy(otherUser = d.otherUser ?: header.value.otherUser)
            blocked.value = d.isBlocked
        }
        val page = runCatching {
            api.messages(conversation.id, perPage = 50, windowDays = CHAT_WINDOW_DAYS, nonce = System.currentTimeMillis()).data
        }.getOrNull()
        if (page != null) {
            messages.value = OfflineStore.mergeChat(page.messages, messages.value.filter { m -> m.id > (page.messages.lastOrNull()?.id ?: 0L) })
            canLoadMore.value = page.hasMore == true
            app.store.writeMessages(conversation.id, messages.value)
            app.media.rememberMessages(page.messages)
        }
        socket.read(conversation.id)
    }
    // Live updates over the socket, removed (and the room left) on dispose.
    DisposableEffect(conversation.id) {
        val onIncoming = ChatRoomOnIncoming(conversation, context, header, messages, stickToBottom)
        val onEdited = ChatRoomOnEdited(messages)
        val onDeleted = ChatRoomOnDeleted(messages)
        val onRead = ChatRoomOnReadHandler(conversation, session, messages)
        val onTyping = ChatRoomTypingHandler(conversation, session, scope, typing, incomingTypingJob)
        val onPresence = ChatRoomOnPresence(header)
        socket.addNewMessageListener(onIncoming)
        socket.addNotifyListener(onIncoming)
        socket.addEditedListener(onEdited)
        socket.addDeletedListener(onDeleted)
        socket.addReadListener(onRead)
        socket.addTypingListener(onTyping)
        socket.addPresenceListener(onPresence)
        ChatRoomSocketDisposable(socket, onIncoming, onEdited, onDeleted, onRead, onTyping, onPresence)
    }
    LaunchedEffect(conversation.id) {
        ChatEvents.incoming.collect(ChatRoomMessageCollector(conversation, session, context, socket, header, messages, stickToBottom))
    }
    // Catch-up on resume: the latest page merges into what is shown.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, conversation.id) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                val latest = fetchLatestMessages(api, conversation)
                if (latest.isNotEmpty()) {
                    messages.value = OfflineStore.mergeChat(messages.value, latest)
                    socket.read(conversation.id)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Older pages when the top of the (reversed) list shows.
    LaunchedEffect(conversation.id) {
        snapshotFlow(LoadMoreTrigger(listState, canLoadMore)).distinctUntilChanged()
            .collect(ChatRoomLoadMoreCollector(context, loadingMore, canLoadMore, messages, api, conversation, notice))
    }
    LaunchedEffect(messages.value.lastOrNull()?.id) {
        if (stickToBottom.value && messages.value.isNotEmpty()) listState.scrollToItem(0)
    }
    LaunchedEffect(notice.value) {
        if (notice.value != null) { delay(3_000); notice.value = null }
    }
    // The 30 s cap of a voice message.
    LaunchedEffect(recording.value, recorder.elapsedMs >= VOICE_MAX_SECONDS * 1000L) {
        if (recording.value && recorder.elapsedMs >= VOICE_MAX_SECONDS * 1000L) {
            recordingLimitReached(
                recorder, recording, notice, voicePlayer, scope, uploading, api, replyTo, socket, header, conversation,
                context, messages, stickToBottom, pendingVoice,
            )
        }
    }

    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording.value = recorder.start() else notice.value = "اجازهٔ میکروفون داده نشد"
    }
    val startVoice: () -> Unit = {
        showAttach.value = false
        voicePlayer.stop()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            recording.value = recorder.start()
            if (!recording.value) notice.value = "ضبط صدا ناموفق بود"
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    val sendUri: (Uri?, String?) -> Unit = { uri, forced ->
        if (uri != null) scope.launch {
            val type = forced ?: if (isVisualUrl(uri.toString(), context.contentResolver.getType(uri))) "image" else "file"
            sendAttachment(api, socket, header, uploading, replyTo, notice, uriToPart(context, uri), type)
        }
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { sendUri(it, "image") }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { sendUri(it, null) }
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) sendUri(cameraUri.value, "image")
    }
    // The manifest declares CAMERA, so the capture intent needs it granted; a refusal sends nothing.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraUri.value?.let { takePicture.launch(it) }
    }
    val sendVoice: (File, Int) -> Unit = { file, seconds ->
        pendingVoice.value = null
        voicePlayer.stop()
        scope.launch {
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("audio/mp4".toMediaTypeOrNull()))
            sendAttachment(api, socket, header, uploading, replyTo, notice, part, "voice", seconds)
            file.delete()
        }
    }
    val sendText: () -> Unit = {
        val text = input.value.trim()
        val edit = editing.value
        if (text.isNotEmpty()) {
            if (edit != null) {
                socket.edit(edit.id, text)
                scope.launch { if (!editMessageBody(api, edit, text)) notice.value = "ویرایش پیام ناموفق بود" }
                editing.value = null
            } else {
                socket.send(header.value.id, text, replyToMessageId = replyTo.value?.id)
                replyTo.value = null
            }
            input.value = ""
            outgoingTypingJob.value?.cancel()
            socket.typing(header.value.id, false)
            stickToBottom.value = true
        }
    }

    Column(Modifier.fillMaxSize().background(messenger.thread)) {
        // Header: back, the other user, online / typing, menu.
        val other = header.value.otherUser
        Row(
            Modifier.fillMaxWidth().background(messenger.header).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت", tint = messenger.onHeader)
            }
            Box(Modifier.size(40.dp).clip(CircleShape).background(messenger.headerLight), contentAlignment = Alignment.Center) {
                if (!other?.profileImage.isNullOrBlank()) {
                    AsyncImage(app.media.model(other?.profileImage), null, Modifier.size(40.dp), contentScale = ContentScale.Crop)
                } else {
                    Text((other?.name ?: "ک").take(1), color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(other?.name ?: "گفتگو", color = messenger.onHeader, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val status = when {
                    typing.value -> "در حال نوشتن..."
                    other?.isOnline == true -> "آنلاین"
                    else -> null
                }
                if (status != null) Text(status, color = messenger.onHeader, fontSize = 12.sp)
            }
            Box {
                IconButton(onClick = { menuOpen.value = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "گزینه‌ها", tint = messenger.onHeader)
                }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    if (other != null) {
                        DropdownMenuItem(text = { Text("مشاهده پروفایل") }, onClick = { menuOpen.value = false; onOpenProfile(other.userId) })
                        DropdownMenuItem(
                            text = { Text(if (blocked.value) "رفع مسدودیت" else "مسدود کردن") },
                            onClick = { menuOpen.value = false; scope.launch { toggleBlockOther(api, other.userId, blocked, notice) } },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text("گزارش تخلف") },
                        onClick = { menuOpen.value = false; scope.launch { reportLastOtherMessage(messages, session, api, notice) } },
                    )
                    DropdownMenuItem(
                        text = { Text("حذف گفتگو") },
                        onClick = { menuOpen.value = false; scope.launch { deleteHeaderConversation(onDeleted, api, header) } },
                    )
                }
            }
        }

        // History, newest at the bottom of a reversed list: day chips and the load-more row above their messages.
        val rows = remember(messages.value, canLoadMore.value) {
            val out = ArrayList<ChatRow>()
            if (canLoadMore.value) out += ChatRow.LoadMore
            var day = Long.MAX_VALUE
            for (m in messages.value) {
                val d = ChatDates.dayKey(m.createdAt)
                if (d != day) { out += ChatRow.Day(ChatDates.dayLabel(m.createdAt), d); day = d }
                out += ChatRow.Msg(m)
            }
            out.asReversed()
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), state = listState, reverseLayout = true) {
            items(rows.size, key = { ChatRowKeySelector(rows[it]) ?: it }, contentType = { ChatRowClassSelector(rows[it]) }) { index ->
                Box(Modifier.padding(vertical = 2.dp)) {
                    ChatItemContent(
                        rows, session, loadingMore, scope, context, canLoadMore, messages, api, conversation, notice, actionMsg,
                        voicePlayer, onOpenCard, onOpenProfile, header, myAvatar, previewUrl, index,
                    )
                }
            }
        }

        val n = notice.value
        if (n != null) Text(n, color = Color.White, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().background(Color(0xCC111827)).padding(10.dp))
        if (uploading.value) Text("در حال ارسال فایل...", color = messenger.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp))

        // Reply / edit strip above the composer.
        val quoted = editing.value ?: replyTo.value
        if (quoted != null) {
            Row(Modifier.fillMaxWidth().background(messenger.inputBar).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (editing.value != null) "ویرایش پیام" else "پاسخ به", color = messenger.send, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(quoted.message ?: "پیام", color = messenger.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = { replyTo.value = null; if (editing.value != null) { editing.value = null; input.value = "" } }) {
                    Icon(Icons.Filled.Close, contentDescription = "لغو", tint = messenger.muted)
                }
            }
        }

        ChatAttachSheet(
            visible = showAttach.value,
            onImage = { showAttach.value = false; pickImage.launch("image/*") },
            onCamera = {
                showAttach.value = false
                val file = File(context.cacheDir, "camera-${System.currentTimeMillis()}.jpg")
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                cameraUri.value = uri
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takePicture.launch(uri)
                else cameraPermission.launch(Manifest.permission.CAMERA)
            },
            onFile = { showAttach.value = false; pickFile.launch("*/*") },
            onVoice = startVoice,
            onClose = { showAttach.value = false },
        )

        val voice = pendingVoice.value
        when {
            blocked.value -> Text(
                "امکان ارسال پیام در این گفتگو وجود ندارد",
                color = messenger.muted,
                modifier = Modifier.fillMaxWidth().background(messenger.inputBar).padding(16.dp),
            )
            recording.value -> VoiceRecordingBar(
                elapsedMs = recorder.elapsedMs,
                levels = recorder.levels,
                onCancel = { recorder.cancel(); recording.value = false },
                onStop = {
                    finishRecording(
                        recorder, recording, notice, voicePlayer, scope, uploading, api, replyTo, socket, header, conversation,
                        context, messages, stickToBottom, pendingVoice, playAfter = true,
                    )
                },
                onSend = {
                    recording.value = false
                    val result = recorder.stop()
                    if (result != null) sendVoice(result.first, result.second) else notice.value = "ضبط صدا ناموفق بود"
                },
            )
            voice != null -> VoicePreviewBar(
                file = voice.first,
                durationSec = voice.second,
                player = voicePlayer,
                onDelete = { voicePlayer.stop(); voice.first.delete(); pendingVoice.value = null },
                onSend = { sendVoice(voice.first, voice.second) },
            )
            else -> Row(
                Modifier.fillMaxWidth().background(messenger.inputBar).padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { showAttach.value = !showAttach.value }) {
                    Icon(Icons.Filled.AttachFile, contentDescription = "پیوست", tint = messenger.muted)
                }
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { v ->
                        input.value = v
                        if (outgoingTypingJob.value?.isActive != true) socket.typing(header.value.id, true)
                        outgoingTypingJob.value?.cancel()
                        outgoingTypingJob.value = scope.launch { clearTypingAfterDelay(socket, header) }
                    },
                    placeholder = { Text("پیام") },
                    modifier = Modifier.weight(1f),
                    maxLines = 4,
                )
                if (input.value.isBlank() && editing.value == null) {
                    IconButton(onClick = startVoice) { Icon(Icons.Filled.Mic, contentDescription = "ضبط ویس", tint = messenger.send) }
                } else {
                    IconButton(onClick = sendText) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "ارسال", tint = messenger.send)
                    }
                }
            }
        }
    }

    // Long-press actions of a message.
    val msg = actionMsg.value
    if (msg != null) {
        val mine = msg.senderId == session.userId
        val close = { actionMsg.value = null }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {},
            dismissButton = { TextButton(onClick = close) { Text("بستن") } },
            text = {
                Column {
                    @Composable
                    fun action(label: String, run: () -> Unit) {
                        Text(label, color = messenger.text, modifier = Modifier.fillMaxWidth().clickable { close(); run() }.padding(vertical = 12.dp))
                    }
                    action("پاسخ") { editing.value = null; replyTo.value = msg }
                    action(if (msg.liked) "برداشتن پسند" else "پسندیدن") { scope.launch { likeChatMessage(api, msg, messages) } }
                    if (!msg.message.isNullOrBlank()) {
                        action("کپی") { clipboard.setText(AnnotatedString(msg.message)); notice.value = "کپی شد" }
                    }
                    action("اشتراک‌گذاری") { scope.launch { shareChatMessageTask(notice, context, msg) } }
                    val url = msg.attachmentUrl
                    if (!url.isNullOrBlank() && !isVoiceMessage(url, msg.messageType)) {
                        if (isVisualUrl(url, msg.messageType)) action("نمایش تصویر", SetPreviewUrlAction(msg, previewUrl))
                        else action("باز کردن فایل", OpenRemoteMediaAction(context, msg))
                    }
                    if (mine && !msg.message.isNullOrBlank()) {
                        action("ویرایش") { replyTo.value = null; editing.value = msg; input.value = msg.message }
                    }
                    if (mine) {
                        action("حذف") {
                            scope.launch {
                                runCatching { api.deleteMessage(msg.id) }
                                messages.value = messages.value.filter { it.id != msg.id }
                            }
                        }
                    } else {
                        action("گزارش") { scope.launch { reportChatMessage(api, msg, notice) } }
                    }
                }
            },
        )
    }

    // An opened image, full screen.
    val shown = previewUrl.value
    if (shown != null) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable { previewUrl.value = null }, contentAlignment = Alignment.Center) {
            AsyncImage(app.media.model(shown), contentDescription = "تصویر", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    }
}
