/*
 * Draws one row of the chat list, chosen by index: a load-older button, a day chip or a message
 * bubble. The caller passes shared MutableState holders (messages, loading flags, the selected
 * action message, the preview URL, the header, the own avatar), and the action objects built here
 * are handed those holders when tapped or long-pressed. A bubble stacks, in order, an optional
 * quoted reply, then a voice player or an image, then the text with its link preview, then any
 * file link, and finally a meta row with likes, the edited mark, the time and read ticks. Voice,
 * image and file link never appear together, because a voice attachment turns off the image and
 * file branches.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.alrarel.app.alrarelApp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.Conversation
import com.alrarel.app.data.Session
import com.alrarel.app.ui.ChatDayChip
import com.alrarel.app.ui.ChatLinkPreview
import com.alrarel.app.ui.ChatLoadMoreRow
import com.alrarel.app.ui.VoiceMessageBubble
import com.alrarel.app.ui.VoicePlayer
import com.alrarel.app.ui.isVisualUrl
import com.alrarel.app.ui.isVoiceMessage
import com.alrarel.app.ui.theme.messenger
import kotlinx.coroutines.CoroutineScope

/**
 * An extension on LazyItemScope, so it is meant to be called inside a lazy list item lambda. The
 * index must be within items, or items[index] throws.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.ChatItemContent(
    items: List<ChatRow>,
    session: Session,
    loadingMore: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    canLoadMore: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>,
    api: AlrarelApi,
    conversation: Conversation,
    notice: MutableState<String?>,
    actionMsg: MutableState<ChatMessage?>,
    voicePlayer: VoicePlayer,
    onOpenCard: (id: Long) -> Unit,
    onOpenProfile: (id: Long) -> Unit,
    header: MutableState<Conversation>,
    myAvatar: MutableState<String?>,
    previewUrl: MutableState<String?>,
    index: Int,
) {
        // Each row kind maps to its own composable. Only Msg rows read session, header,
        // voicePlayer and the other message-related parameters.
        when (val row = items[index]) {
            is ChatRow.LoadMore -> ChatLoadMoreRow(
                loading = loadingMore.value,
                // loadOlder shows the loading state while the request runs.
                onClick = LoadOlderAction(scope, context, loadingMore, canLoadMore, messages, api, conversation, notice),
            )
            is ChatRow.Day -> ChatDayChip(row.label)
            is ChatRow.Msg -> {
                val msg = row.msg
                // Ownership compares the sender id with the session user id. Own bubbles go to
                // Start and others to End, and both sides follow the layout direction.
                val isMine = msg.senderId == session.userId
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (isMine) Arrangement.Start else Arrangement.End,
                ) {
                    // Modifier order matters here. Clipping comes before the background so the
                    // color follows the 7.5dp corners. Long-press is added before padding, so the
                    // padded edge of the bubble also responds.
                    Column(
                        modifier = Modifier
                            .widthIn(max = 280.dp)
                            .clip(RoundedCornerShape(7.5.dp))
                            .background(if (isMine) messenger.ownBubble else messenger.otherBubble)
                            .messageLongPress(msg.id, SetActionMessageAction(msg, actionMsg))
                            .padding(start = 9.dp, top = 6.dp, end = 7.dp, bottom = 8.dp),
                    ) {
                        // A quote is shown when there is a replied-to id or non-blank reply text.
                        // If there is an id but replyText is null, the preview falls back to the
                        // generic label below.
                        val hasReply = msg.replyToMessageId != null || !msg.replyText.isNullOrBlank()
                        if (hasReply) {
                            // The quoted message's accent and author depend on whether its sender is the current user.
                            val replyOwn = msg.replySenderId != null && msg.replySenderId == session.userId
                            // The accent is green when the quoted sender is the current user and
                            // blue otherwise. The same value colors both the side bar and the
                            // author name.
                            val accent = if (replyOwn) Color(0xFF25D366) else Color(0xFF0084FF)
                            // For a quote that is not the user's own, the author is taken from the
                            // conversation's other user, with a fixed fallback when that user or
                            // their name is null.
                            val replyAuthor = if (replyOwn) "شما" else header.value.otherUser?.name ?: "کاربر"
                            // The preview is cut to 50 characters before the Text below also
                            // ellipsizes it to one line. A 120-character reply therefore shows at
                            // most its first 50 characters.
                            val replyPreview = msg.replyText?.take(50) ?: "پیام"
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color(0x14000000))
                                    .padding(bottom = 6.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The accent bar has a fixed height of 42dp instead of matching
                                // the two text lines beside it.
                                Box(
                                    modifier = Modifier
                                        .width(3.dp)
                                        .background(accent)
                                        .height(42.dp),
                                )
                                Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                                    Text(
                                        text = replyAuthor,
                                        color = accent,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(
                                        text = replyPreview,
                                        color = Color(0xFF666666),
                                        fontSize = 12.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            // This gap only exists when a quote was drawn, so it keeps the quote
                            // apart from the content below.
                            Spacer(Modifier.height(6.dp))
                        }
                        // Checking for a non-blank URL first is what makes the attachmentUrl!!
                        // below hold for voice bubbles.
                        val isVoice = !msg.attachmentUrl.isNullOrBlank() &&
                            isVoiceMessage(msg.attachmentUrl, msg.messageType)
                        if (isVoice) {
                            val voiceDuration = msg.mediaDuration
                            // The key "msg:<id>" and the seed let the shared voicePlayer tell this
                            // bubble apart from other messages. The avatar and name come from the
                            // own profile or from the other user, depending on isMine.
                            VoiceMessageBubble(
                                key = "msg:${msg.id}",
                                url = msg.attachmentUrl!!,
                                durationSec = voiceDuration,
                                mine = isMine,
                                player = voicePlayer,
                                seed = msg.id,
                                avatarUrl = if (isMine) myAvatar.value else header.value.otherUser?.profileImage,
                                avatarName = if (isMine) session.displayName else header.value.otherUser?.name,
                            )
                        }
                        // An image is shown only for non-voice attachments that isVisualUrl
                        // accepts. The inner check stops a blank or null URL from being loaded.
                        if (!isVoice && isVisualUrl(msg.attachmentUrl, msg.messageType)) {
                            if (!msg.attachmentUrl.isNullOrBlank()) {
                                // The image is resolved through the app's media helper, shown at a
                                // fixed 180dp height and cropped. A tap stores the preview URL,
                                // and a long press selects the message just as a long press on the
                                // bubble does.
                                AsyncImage(
                                    model = context.alrarelApp.media.model(msg.attachmentUrl),
                                    contentDescription = "تصویر",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(180.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .combinedClickable(
                                            onLongClick = SetActionMessageAction2(msg, actionMsg),
                                            onClick = SetPreviewUrlAction(msg, previewUrl),
                                        ),
                                    contentScale = ContentScale.Crop,
                                )
                                Spacer(Modifier.height(4.dp))
                            }
                        }
                        // Text appears under any attachment. ChatLinkPreview is given the same
                        // text, so the preview sits right under the message it came from.
                        val text = msg.message
                        if (!text.isNullOrBlank()) {
                            ChatLinkText(text, Color(0xFF303030))
                            ChatLinkPreview(
                                api = api,
                                text = text,
                                onOpenCard = onOpenCard,
                                onOpenProfile = onOpenProfile,
                            )
                        }
                        // This is the fallback for any non-blank attachment that is neither voice
                        // nor visual. It shows the last path segment, so ".../files/report.pdf"
                        // becomes "📎 report.pdf", and a tap opens it through
                        // OpenRemoteMediaAction.
                        if (!isVoice && !isVisualUrl(msg.attachmentUrl, msg.messageType)) {
                            if (!msg.attachmentUrl.isNullOrBlank()) {
                                Text(
                                    "📎 " + msg.attachmentUrl.substringAfterLast('/'),
                                    color = messenger.send,
                                    fontSize = 13.sp,
                                    modifier = Modifier.combinedClickable(
                                        onLongClick = SetActionMessageAction3(msg, actionMsg),
                                        onClick = OpenRemoteMediaAction(context, msg),
                                    ),
                                )
                            }
                        }
                        // Bubble meta: likes, edited mark, time, read ticks
                        Row(
                            modifier = Modifier.align(Alignment.End),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The heart shows when the message is liked or has any likes. The
                            // number appears only above one: a count of 1 shows just "♥", and a
                            // count of 3 shows "♥ 3".
                            if (msg.liked || msg.likeCount > 0) {
                                Text("♥", color = Color(0xFFEF4444), fontSize = 11.sp)
                                if (msg.likeCount > 1) {
                                    Text(" ${msg.likeCount}", color = Color(0xFFEF4444), fontSize = 10.sp)
                                }
                                Spacer(Modifier.width(6.dp))
                            }
                            // Any non-blank editedAt value marks the message as edited. Its
                            // content is not read here.
                            if (!msg.editedAt.isNullOrBlank()) {
                                Text("ویرایش شده", color = Color(0x73000000), fontSize = 10.sp)
                                Spacer(Modifier.width(6.dp))
                            }
                            // The time comes from clockTime applied to createdAt.
                            Text(clockTime(msg.createdAt), color = Color(0x73000000), fontSize = 11.sp)
                            // Read ticks are drawn only on the user's own messages.
                            if (isMine) {
                                Spacer(Modifier.width(4.dp))
                                // Either the isRead flag or a non-blank readAt is enough to show
                                // the blue double tick. Without either, a single grey tick is
                                // shown.
                                val read = msg.isRead || !msg.readAt.isNullOrBlank()
                                val tick = if (read) "✓✓" else "✓"
                                val tickColor = if (read) Color(0xFF53BDEB) else Color(0x73000000)
                                Text(tick, color = tickColor, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
