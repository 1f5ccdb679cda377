package com.alrarel.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.alrarel.app.R
import com.alrarel.app.ui.theme.chroma

/** Full-size page: the theme's page colour with its aurora wash on top. */
@Composable
fun ChromicBackground(content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(chroma.page)
            .background(chroma.aurora),
        content = content,
    )
}

/** Rounded glass panel; clickable only when [onClick] is given. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .clip(shape)
            .background(chroma.glass)
            .border(1.dp, chroma.line, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        content = content,
    )
}

/** Full-width button filled with the theme's button gradient; dimmed while disabled. */
@Composable
fun GradientButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(shape)
            .background(chroma.button, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = chroma.onAccent, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** Bold title painted with the theme's title gradient; [size] is in sp. */
@Composable
fun GradientTitle(text: String, size: Int) {
    Text(text, style = TextStyle(brush = chroma.title, fontSize = size.sp, fontWeight = FontWeight.Bold))
}

/** Back arrow and title across the top of a screen. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(chroma.header)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = chroma.text)
        }
        Text(title, color = chroma.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
    }
}

/** Muted centred line for empty lists. */
@Composable
fun EmptyHint(text: String) {
    Text(
        text,
        color = chroma.muted,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
    )
}

/** Round picture from [url]; without one, the initials of [name] on the accent colour. [size] is in dp. */
@Composable
fun Avatar(url: String?, name: String?, size: Int) {
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(chroma.softAccent),
        contentAlignment = Alignment.Center,
    ) {
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // First letter of the first two words, e.g. "Ali Rezaei" -> "AR".
            val initials = name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                .take(2).joinToString("") { it.take(1) }.uppercase()
            Text(initials, color = chroma.accent, fontSize = (size * 0.4f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** The name [content] followed by the verified badge, sized [fontSize], when [verified]. */
@Composable
fun VerifiedNameRow(verified: Boolean, fontSize: Dp, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        content()
        if (verified) {
            Image(painterResource(R.drawable.ic_alrarel_verified), contentDescription = null, modifier = Modifier.size(fontSize))
        }
    }
}

/** Mode chip: filled with [color] when selected, otherwise idle with an icon tinted [color]. */
@Composable
fun ModeTool(label: String, selected: Boolean, color: Color, icon: ImageVector, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .clip(shape)
            .background(if (selected) color else chroma.chipIdle)
            .border(1.dp, if (selected) color else chroma.chipBorder, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, contentDescription = null, tint = if (selected) Color.White else color, modifier = Modifier.size(16.dp))
        Text(label, color = if (selected) Color.White else chroma.chipIdleText, fontSize = 13.sp)
    }
}

/**
 * Drop-down select over (id, name) [options]. [label] is the placeholder while [value] is null and
 * is also the first menu entry, which clears the choice (reports null).
 */
@Composable
fun FilterSelect(
    label: String,
    value: String?,
    options: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    onValueChange: (String?) -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    val selected = options.firstOrNull { it.first == value }
    val enabled = options.isNotEmpty()
    val shape = RoundedCornerShape(12.dp)
    Box(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(if (enabled) chroma.surface else chroma.filterDisabled)
                .border(1.dp, chroma.line, shape)
                .clickable(enabled = enabled) { open.value = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                if (selected != null) FilterSelectLabel(selected.second) else FilterSelectPlaceholder(label)
            }
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = chroma.muted)
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            DropdownMenuItem(text = { FilterSelectPlaceholder(label) }, onClick = { FilterSelectClear(onValueChange, open) })
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { FilterSelectLabel(name) }, onClick = { FilterSelectOption(onValueChange, id, open) })
            }
        }
    }
}

/** Opens the system share sheet with [text] as plain text. */
fun sharePlain(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
