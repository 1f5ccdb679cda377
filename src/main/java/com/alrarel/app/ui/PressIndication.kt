package com.alrarel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.launch

/**
 * A press effect that scales the drawn content around its center — down to 0.97 on press,
 * springing back on release — while delegating the rest of the indication to [base].
 * A release also triggers [ClickFeedback] on the current view.
 */
private class PressIndication(private val base: Indication) : Indication {

    @Composable
    override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance {
        val instance = base.rememberUpdatedInstance(interactionSource)
        val view = LocalView.current
        // Keyed on the source, so a new source starts at 1f instead of keeping a mid-press value.
        val scale = remember(interactionSource) { Animatable(1f) }

        LaunchedEffect(interactionSource) {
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

        // One wrapper per base instance and scale animatable.
        return remember(instance, scale) {
            object : IndicationInstance {
                override fun ContentDrawScope.drawIndication() {
                    // At 0.97 a 200 px wide item draws 194 px wide, 3 px in from each edge.
                    val factor = scale.value
                    val pivot = center
                    // Scales everything the base instance draws around the center,
                    // then restores the canvas and the draw size.
                    val size = size
                    drawContext.canvas.save()
                    drawContext.transform.scale(factor, factor, pivot)
                    with(instance) { drawIndication() }
                    drawContext.canvas.restore()
                    drawContext.size = size
                }
            }
        }
    }
}
