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
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalView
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
) : DelegatingNode(), DrawModifierNode, CompositionLocalConsumerModifierNode {
    // The base node is delegated so it follows this node's lifecycle; only a base that draws
    // itself can be drawn inside the scale, any other base draws nothing here.
    private val instance = baseNode?.let { delegate(it) } as? DrawModifierNode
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

    override fun ContentDrawScope.draw() {
        // At 0.97 a 200 px wide item draws 194 px wide, 3 px in from each edge.
        val factor = scale.value
        val pivot = center
        // Scales everything the base node draws around the center,
        // then restores the canvas and the draw size.
        val size = size
        drawContext.canvas.save()
        drawContext.transform.scale(factor, factor, pivot)
        if (instance != null) with(instance) { draw() } else drawContent()
        drawContext.canvas.restore()
        drawContext.size = size
    }
}
