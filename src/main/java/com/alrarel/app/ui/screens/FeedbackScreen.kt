/*
 * Holds the feedback form's state in remembered values and draws the form top to bottom: a header
 * with the back action, a row of type chips, the subject and message fields, five tappable stars
 * and a send button. Each control writes to its own state through a small callback object, and the
 * send button passes every state and the API to FeedbackSubmit inside a coroutine. The sending
 * flag disables the button while a submit runs. msg holds the line shown under the button.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.launch

/** Feedback types sent as feedback_type, with their labels. */
private val feedbackTypes = listOf(
    "suggestion" to "پیشنهاد",
    "criticism" to "انتقاد",
    "bug" to "گزارش مشکل",
    "other" to "سایر",
)

/** Feedback form: type, subject, message and an optional 1–5 star rating. */
@Composable
internal fun FeedbackScreen(api: AlrarelApi, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts on the first type's id, so one type is always selected. The id is what gets compared
    // and sent, not the label.
    val type = remember { mutableStateOf(feedbackTypes.first().first) }
    val subject = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Zero means no star is chosen, and the stars below use 1..5 as the range.
    val rating = remember { mutableStateOf(0) }
    val sending = remember { mutableStateOf(false) }
    // Null hides the result line at the bottom.
    val msg = remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("انتقادات و پیشنهادات", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chip whose id matches the current type is drawn in the accent colour. The
                // others are muted.
                feedbackTypes.forEach { (id, label) ->
                    SmallBtn(label, if (type.value == id) chroma.accent else chroma.muted, onClick = FeedbackTypeChipClick(id, type))
                }
            }
            Field("موضوع", subject.value, FeedbackSubjectChanged(subject))
            Field("پیام *", message.value, FeedbackMessageChanged(message), singleLine = false)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Star i is filled when i is at most the rating. For example, a rating of 3 fills
                // stars 1 to 3 and leaves 4 and 5 hollow. Each star carries its own number as its
                // content description.
                for (i in 1..5) {
                    Text(
                        if (i <= rating.value) "★" else "☆",
                        color = if (i <= rating.value) Color(0xFFF59E0B) else chroma.muted,
                        fontSize = 28.sp,
                        modifier = Modifier.semantics { contentDescription = "$i ستاره" }.clickable(onClick = FeedbackRatingSelect(i, rating)),
                    )
                }
            }
            GradientButton(
                if (sending.value) "در حال ارسال…" else "ارسال بازخورد",
                enabled = !sending.value,
            ) {
                // Runs in the remembered scope, so it is cancelled if the screen leaves
                // composition. FeedbackSubmit gets the state objects themselves, so its writes to
                // sending and msg show up here.
                scope.launch { FeedbackSubmit(sending, msg, type, subject, message, rating, api).submit() }
            }
            msg.value?.let { Text(it, color = chroma.accent, fontSize = 13.sp) }
        }
    }
}
