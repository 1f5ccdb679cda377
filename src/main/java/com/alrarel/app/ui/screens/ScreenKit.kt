package com.alrarel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.apiMessage
import com.alrarel.app.ui.theme.chroma

/** Compact button filled with [color]. */
@Composable
internal fun SmallBtn(text: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }
}

/** Full-width outlined text input with a floating [label]. */
@Composable
internal fun Field(label: String, value: String, onValueChange: (String) -> Unit, singleLine: Boolean = true) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 4,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = chroma.text,
            unfocusedTextColor = chroma.text,
            focusedBorderColor = chroma.accent,
            unfocusedBorderColor = chroma.line,
            focusedLabelColor = chroma.accent,
            unfocusedLabelColor = chroma.muted,
        ),
    )
}

/** Centred red message line. */
@Composable
internal fun ErrorText(text: String) {
    Text(
        text,
        color = Color(0xFFDC2626),
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    )
}

/** A modal's whole body until its data is there: the load's [error], or a spinner while none. */
@Composable
internal fun LoadingOrError(error: String?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (error != null) ErrorText(error) else CircularProgressIndicator(color = chroma.accent)
    }
}

/** Posts a comment body (or a reply under [parentId]) through [send], then [reload]s its page; answers (ok, message). */
internal suspend fun postComment(
    text: String,
    rating: Int,
    parentId: Long?,
    send: suspend (Map<String, Any?>) -> String?,
    reload: suspend () -> Unit,
): Pair<Boolean, String> = runCatching {
    val message = send(mapOf("text" to text, "rating" to rating.takeIf { parentId == null }, "parent_id" to parentId))
    reload()
    true to (message ?: "نظر شما ثبت شد")
}.getOrElse { false to it.apiMessage("ثبت نظر انجام نشد") }

/** Moderation state of a card as a coloured chip; a non-blank [reason] is shown under the label. */
@Composable
internal fun StatusChip(status: String?, reason: String?) {
    val (label, color) = when (status) {
        null, "approved" -> "تایید شده" to Color(0xFF16A34A)
        "rejected" -> "رد شده" to Color(0xFFDC2626)
        else -> "در انتظار بررسی" to Color(0xFFD97706)
    }
    Column(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        if (!reason.isNullOrBlank()) Text(reason, color = color, fontSize = 11.sp)
    }
}
