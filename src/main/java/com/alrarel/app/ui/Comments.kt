/*
 * Renders a rating-and-comments block: a header with the average score and count, an optional
 * editor where the user writes or updates their own review, and the list of public comments with
 * nested replies. StarRating draws fractional averages, StarPicker takes a whole 1–5 choice, and
 * CommentItem draws one comment or reply. CommentsSection keeps editor and reply state in
 * remembered MutableState holders. It passes those holders, not their current values, to callback
 * objects, along with the composition's coroutine scope and the suspend onSubmit and onReply
 * lambdas. Status notices are (success, message) pairs shown in green or red.
 */
package com.alrarel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.StarHalf
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.MyComment
import com.alrarel.app.data.PublicComment
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.launch

/**
 * Gold tints full and half stars, and StarEmpty tints outlined stars, in both StarRating and
 * StarPicker.
 */
private val StarGold = Color(0xFFF59E0B)
private val StarEmpty = Color(0xFFCBD5E1)

/**
 * Draws five read-only stars for a possibly fractional score, treating each position as full, half
 * or empty.
 */
@Composable
fun StarRating(
  value: Double,
  size: Dp = 16.dp,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    for (i in 1..5) {
      // Each position i is full at value >= i and half at value >= i - 0.5. For 3.6, stars 1–3 are
      // full, star 4 is half (3.6 >= 3.5) and star 5 is empty. For 3.4, star 4 is already empty.
      val icon =
        when {
          value >= i.toDouble() -> Icons.Filled.Star
          value >= i - 0.5 -> Icons.Filled.StarHalf
          else -> Icons.Filled.StarBorder
        }
      // The tint uses the same half-star cutoff, so half stars are gold as well.
      Icon(
        icon,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = if (value >= i - 0.5) StarGold else StarEmpty,
      )
    }
  }
}

/**
 * Whole-number picker that does not store its own choice; the caller must feed onChange back into
 * value. A value of 0 or less shows all five stars empty.
 */
@Composable
fun StarPicker(
  value: Int,
  onChange: (Int) -> Unit,
  size: Dp = 36.dp,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
    for (i in 1..5) {
      // Tapping star i always reports i. Tapping the current rating again reports the same number,
      // so the picker cannot clear back to 0.
      Icon(
        if (value >= i) Icons.Filled.Star else Icons.Filled.StarBorder,
        contentDescription = "${i} ستاره",
        modifier = Modifier.size(size).clickable { onChange(i) },
        tint = if (value >= i) StarGold else StarEmpty,
      )
    }
  }
}

/**
 * Draws one comment row; isReply shrinks the avatar and hides the star rating.
 */
@Composable
private fun CommentItem(
  c: PublicComment,
  isReply: Boolean = false,
) {
  Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Avatar(c.image, c.name, if (isReply) 30 else 38)
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // A null name falls back to a placeholder label, and a marker is appended when the comment
        // belongs to the current user.
        Text(
          (c.name ?: "کاربر") + if (c.isMine) " (شما)" else "",
          modifier = Modifier.weight(1f, fill = false),
          color = chroma.text,
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
        )
        // Stars appear only on top-level comments with a positive rating, so 0 works as "unrated".
        if (!isReply && c.rating > 0) {
          Spacer(Modifier.width(8.dp))
          StarRating(c.rating.toDouble(), size = 14.dp)
        }
      }
      Text(
        c.text ?: "",
        color = Color(0xFF334155),
        fontSize = 13.sp,
        lineHeight = 20.sp,
      )
      // A null or blank creation date removes the date line entirely.
      c.createdAt?.takeIf { it.isNotBlank() }?.let {
        Text(ChatDates.dayLabel(it), color = chroma.muted, fontSize = 11.sp)
      }
    }
  }
}

/**
 * Shows the header, the own-review editor (or ownerHint when commenting is not allowed) and every
 * comment with its replies and an optional inline reply editor.
 */
@Composable
fun CommentsSection(
  title: String,
  comments: List<PublicComment>,
  average: Double,
  count: Int,
  myComment: MyComment?,
  canComment: Boolean,
  canReply: Boolean,
  ownerHint: String,
  onSubmit: suspend (String, Int) -> Pair<Boolean, String>,
  onReply: (suspend (Long, String) -> Pair<Boolean, String>)? = null,
) {
  val scope = rememberCoroutineScope()
  // The text and rating holders are keyed on the own comment's id, so a different id, or a change
  // to null, rebuilds them. A missing or out-of-range rating such as 0 starts the picker at 5.
  val textState = remember(myComment?.id) { mutableStateOf(myComment?.text ?: "") }
  var text by textState
  val ratingState = remember(myComment?.id) { mutableIntStateOf(myComment?.rating?.takeIf { it in 1..5 } ?: 5) }
  var rating by ratingState
  // Busy and notice state are not keyed, so they outlive changes to myComment.
  val busyState = remember { mutableStateOf(false) }
  val busy by busyState
  val noticeState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
  val notice by noticeState

  // replyTo holds the id of the comment whose reply box is open, and 0 means none. The reply text,
  // busy flag and notice are shared, so only one reply box can be open at a time.
  val replyToState = remember { mutableLongStateOf(0L) }
  val replyTo by replyToState
  val replyTextState = remember { mutableStateOf("") }
  val replyText by replyTextState
  val replyBusyState = remember { mutableStateOf(false) }
  val replyBusy by replyBusyState
  val replyNoticeState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
  val replyNotice by replyNoticeState

  // Sync the editor with the user's own comment when it loads or changes.
  LaunchedEffect(myComment?.id, myComment?.text, myComment?.rating) {
    // Also runs when the same comment's text or rating changes, for example after a saved edit is
    // reloaded. Any unsaved typing is replaced then. A null myComment is already covered by the
    // remember keys above.
    if (myComment != null) {
      text = myComment.text ?: ""
      rating = myComment.rating.takeIf { it in 1..5 } ?: 5
    }
  }

  GlassCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = chroma.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // Stats appear only when count > 0. The average is shown to one decimal, so 4.26 is shown
        // as "4.3".
        if (count > 0) {
          Text(
            String.format("%.1f", average),
            color = chroma.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
          )
          Spacer(Modifier.width(6.dp))
          StarRating(average, size = 16.dp)
          Spacer(Modifier.width(6.dp))
          Text("($count)", color = chroma.muted, fontSize = 12.sp)
        }
      }

      if (canComment) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text(
            if (myComment != null) "نظر شما (قابل ویرایش)" else "نظر و امتیاز خود را ثبت کنید",
            color = chroma.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
          )
          // The moderation notice appears only when the status is exactly "pending".
          if (myComment?.status == "pending") {
            Text(
              "نظر شما در انتظار تأیید مدیر است.",
              color = Color(0xFFB45309),
              fontSize = 12.sp,
            )
          }
          // The rating and text callbacks receive the notice holder as well as their own value
          // holder.
          StarPicker(rating, onChange = RatingChangedCallback(ratingState, noticeState))
          OutlinedTextField(
            value = text,
            onValueChange = ReviewTextChangedCallback(textState, noticeState),
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("نظر خود را بنویسید...") },
            minLines = 3,
          )
          notice?.let { (ok, msg) ->
            Text(
              msg,
              color = if (ok) Color(0xFF16A34A) else Color(0xFFDC2626),
              fontSize = 13.sp,
            )
          }
          // The label checks busy first, then whether a comment already exists. The button's
          // enabled flag is off while a submission is busy.
          GradientButton(
            text =
              when {
                busy -> "در حال ثبت..."
                myComment != null -> "به\u200cروزرسانی نظر"
                else -> "ثبت نظر"
              },
            enabled = !busy,
            onClick = ReviewSubmitAction(scope, textState, noticeState, busyState, onSubmit, ratingState),
          )
        }
      } else if (ownerHint.isNotBlank()) {
        // Reached only when commenting is not allowed and a non-blank hint was supplied.
        Text(ownerHint, color = chroma.muted, fontSize = 12.sp)
      }

      // This message appears only for an empty list; the header above still shows whenever count >
      // 0.
      if (comments.isEmpty()) {
        Text("هنوز نظری ثبت نشده است.", color = chroma.muted, fontSize = 13.sp)
      }
      // Replies are indented by 28dp and drawn with isReply, so they show no stars. Only top-level
      // comments get a reply link or editor.
      comments.forEach { c ->
        CommentItem(c)
        (c.replies ?: emptyList()).forEach { reply ->
          Row(Modifier.fillMaxWidth().padding(start = 28.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            CommentItem(reply, isReply = true)
          }
        }
        if (canReply && onReply != null) {
          // The reply editor opens under the comment whose id matches replyTo, and every other
          // comment shows the reply link instead.
          if (replyTo == c.id) {
            Column(Modifier.fillMaxWidth().padding(start = 28.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
              OutlinedTextField(
                value = replyText,
                onValueChange = ReplyTextChangedCallback(replyTextState, replyNoticeState),
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("پاسخ خود را بنویسید...") },
                minLines = 2,
              )
              replyNotice?.let { (ok, msg) ->
                Text(
                  msg,
                  color = if (ok) Color(0xFF16A34A) else Color(0xFFDC2626),
                  fontSize = 12.sp,
                )
              }
              Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The submit action receives the target comment and the replyTo holder together
                // with the reply text, busy and notice holders.
                GradientButton(
                  if (replyBusy) "در حال ارسال..." else "ارسال پاسخ",
                  enabled = !replyBusy,
                  modifier = Modifier.weight(1f),
                  onClick = ReplySubmitAction(scope, replyTextState, replyBusyState, onReply, c, replyNoticeState, replyToState),
                )
                // Cancelling passes only the replyTo and reply-text holders, not the reply notice
                // holder.
                Text(
                  "انصراف",
                  color = chroma.muted,
                  fontSize = 13.sp,
                  modifier = Modifier.clickable(onClick = ReplyClearAction(replyToState, replyTextState)),
                )
              }
            }
          } else {
            // Opening a reply passes this comment along with the replyTo, reply-text and
            // reply-notice holders.
            Text(
              "پاسخ دادن",
              color = chroma.accent,
              fontSize = 12.sp,
              modifier = Modifier.padding(start = 28.dp).clickable(onClick = ReplyToCommentAction(c, replyToState, replyTextState, replyNoticeState)),
            )
          }
        }
      }
    }
  }
}
