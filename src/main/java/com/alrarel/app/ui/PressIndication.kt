package com.alrarel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Constraints
import kotlinx.coroutines.launch

/** Wraps the current [LocalIndication] of [content] in a [PressIndication]. */
@Composable
internal fun ProvidePressFeedback(content: @Composable () -> Unit) {
    val current = LocalIndication.current
    CompositionLocalProvider(LocalIndication provides PressIndication(current), content = content)
}

/**
 * A press effect that scales the drawn content around its center — down to 0.97 on press,
 * springing back on release — while delegating the rest of the indication to [base].
 * A release also triggers [ClickFeedback] on the current view.
 */
private class PressIndication(private val base: Indication) : IndicationNodeFactory {

    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PressIndicationNode(interactionSource, (base as? IndicationNodeFactory)?.create(interactionSource))

    // Equal for the same base, so a new wrapper on recomposition keeps the existing nodes.
    override fun equals(other: Any?): Boolean = other is PressIndication && other.base == base

    override fun hashCode(): Int = base.hashCode()
}

private class PressIndicationNode(
    private val interactionSource: InteractionSource,
    baseNode: DelegatableNode?,
) : DelegatingNode(), LayoutModifierNode, CompositionLocalConsumerModifierNode {
    // The base node is delegated so it follows this node's lifecycle and draws itself; this node
    // only scales what lies beneath it, so the content is drawn once.
    init { baseNode?.let { delegate(it) } }
    // One node per source, so a new source starts at 1f instead of keeping a mid-press value.
    private val scale = Animatable(1f)

    override fun onAttach() {
        coroutineScope.launch {
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> launch {
                        // Each animation runs in its own child coroutine so collect keeps
                        // receiving events. A later animateTo on the same Animatable cancels this
                        // one, so a quick release interrupts the shrink.
                        scale.animateTo(0.97f, tween(durationMillis = 90))
                    }
                    is PressInteraction.Release -> {
                        // Feedback fires only on release; a cancelled press gives none.
                        val view = currentValueOf(LocalView)
                        ClickFeedback.perform(view)
                        launch {
                            scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 700f))
                        }
                    }
                    is PressInteraction.Cancel -> launch {
                        // Plain tween, without the spring overshoot a release gets.
                        scale.animateTo(1f, tween(120))
                    }
                }
            }
        }
    }

    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        // At 0.97 a 200 px wide item draws 194 px wide, 3 px in from each edge. The layer reads
        // the animated value, so a press redraws the layer without a new layout.
        return layout(placeable.width, placeable.height) {
            placeable.placeWithLayer(0, 0) {
                scaleX = scale.value
                scaleY = scale.value
            }
        }
    }
}
