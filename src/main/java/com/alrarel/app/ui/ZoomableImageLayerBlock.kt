/*
 * Applies a zoom scale and pan offset held in mutable state to a graphics layer, as one scale on
 * both axes plus an x/y translation.
 */
package com.alrarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ZoomableImageLayerBlock(
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Both axes use the same scale, so the image keeps its aspect ratio.
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
        graphicsLayer.translationX = offset.value.x
        graphicsLayer.translationY = offset.value.y
    }
}
