package com.alrarel.app.ui

import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Sentence punctuation, including the Arabic-script comma and semicolon, that ends a sentence
 * rather than an address.
 */
private val TRAILING = ".,;:!?،؛)]}'\""
private val linkRegex = Regex("(?i)((?:https?://|www\\.)[^\\s<>\"']+)")

// Turn bare web addresses inside (RTL) text into tappable, underlined links while
// leaving the rest of the text untouched.
fun linkifyText(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    var pos = 0
    for (m in linkRegex.findAll(text)) {
        val raw = m.value
        val url = raw.trimEnd { it in TRAILING }
        if (url.length < 8) continue
        if (m.range.first > pos) append(text.substring(pos, m.range.first))
        val start = length
        append(url)
        addStyle(
            SpanStyle(color = linkColor, fontWeight = FontWeight.Medium, textDecoration = TextDecoration.Underline),
            start,
            length,
        )
        // The "URL" tag must match the lookup in LinkifiedText's onClick.
        addStringAnnotation(tag = "URL", annotation = url, start = start, end = length)
        // Keep any trailing punctuation that wasn't part of the address as plain text.
        pos = m.range.first + url.length
    }
    if (pos < text.length) append(text.substring(pos))
}

@Composable
fun LinkifiedText(
    text: String,
    color: Color,
    linkColor: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 15.sp,
    lineHeight: TextUnit = 24.sp,
) {
    val context = LocalContext.current
    // Rebuilt only when text or linkColor changes.
    val annotated = remember(text, linkColor) { linkifyText(text, linkColor) }
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = TextStyle(color = color, fontSize = fontSize, lineHeight = lineHeight),
        onClick = { offset ->
            annotated.getStringAnnotations(tag = "URL", start = offset, end = offset)
                .firstOrNull()
                ?.let { openWebsite(context, it.item) }
        },
    )
}
