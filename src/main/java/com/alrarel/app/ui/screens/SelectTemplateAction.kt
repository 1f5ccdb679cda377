/*
 * Returns a click callback that stores the given template's id as the selected one.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.CardTemplate

internal fun SelectTemplateAction(
    tpl: CardTemplate,
    selectedTemplate: MutableState<String>,
): () -> Unit {
    return { selectedTemplate.value = tpl.id }
}
