/*
 * Renders the donate-points panel of the card detail screen from state holders that the caller
 * owns, so the values survive recomposition of this panel and the caller can read them back. The
 * text field, submit button and cancel link each get a handler built with the state holders it
 * acts on, and the panel only reads them through delegated properties. Any write to those holders
 * therefore recomposes the panel. While rateBusy is true, the submit button and the cancel link
 * are both disabled.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.theme.chroma

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** محتوای کادر اهدای امتیاز در صفحهٔ جزئیات کارت. */
@Composable
internal fun CardDetailContent(
    myCreditsState: MutableState<Int?>,
    rateAmountState: MutableState<String>,
    rateErrorState: MutableState<String?>,
    rateBusyState: MutableState<Boolean>,
    scope: CoroutineScope,
    api: AlrarelApi,
    data: Card,
    cardState: MutableState<Card?>,
    showRateState: MutableState<Boolean>,
) {
    val myCredits by myCreditsState
    val rateAmount by rateAmountState
    val rateError by rateErrorState
    val rateBusy by rateBusyState
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("اهدای امتیاز", color = chroma.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            "مقدار امتیاز از اعتبار شما کم می‌شود و به امتیاز فعلی کارت اضافه می‌گردد.",
            color = chroma.muted, fontSize = 13.sp,
        )
        // A null credit value hides this line entirely rather than showing 0.
        if (myCredits != null) {
            Text("اعتبار شما: $myCredits", color = chroma.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // The number keyboard is only a hint, so the value stays a String and rateAmount can hold
        // any text the input handler lets through.
        OutlinedTextField(
            value = rateAmount,
            onValueChange = RateAmountInputHandler(rateAmountState, rateErrorState),
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("مقدار امتیاز") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // A non-null rateError is shown in red under the field, and null shows nothing.
        rateError?.let { err -> Text(err, color = Color(0xFFDC2626), fontSize = 13.sp) }
        GradientButton(
            text = if (rateBusy) "در حال ثبت..." else "ثبت امتیاز",
            enabled = !rateBusy,
            // Body {points}; the rating fields merge into the card, or the card is fetched again.
            onClick = RateSubmitHandler(scope, rateAmountState, rateErrorState, rateBusyState, api, data, cardState, showRateState),
        )
        // Cancel is disabled while rateBusy is true, so the panel cannot be closed in the middle
        // of a submission.
        Text(
            "انصراف",
            color = chroma.muted,
            modifier = Modifier.align(Alignment.CenterHorizontally).clickable(enabled = !rateBusy, onClick = HideRateAction(showRateState)),
        )
    }
}
