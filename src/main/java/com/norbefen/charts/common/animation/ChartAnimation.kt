package com.norbefen.charts.common.animation

import androidx.annotation.FloatRange
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D

/**
 * A base class that manages chart animations using Compose animation APIs.
 * Provides methods to control animation lifecycle and access animation state.
 */
abstract class ChartAnimation(
    val spec: AnimationSpec<Float>,
    initialValue: Float
) {
    internal val animatable = Animatable(initialValue)
    
    val value: Float
        get() = animatable.value
    
    val isRunning: Boolean
        get() = animatable.isRunning

    /**
     * Always animates toward 1f, so value ends at 1 once finished; call snapTo with a lower value
     * first to run the animation again.
     */
    suspend fun animate(): AnimationResult<Float, AnimationVector1D> {
        return animatable.animateTo(1f, spec)
    }
    
    suspend fun snapTo(@FloatRange(from = 0.0, to = 1.0) value: Float) {
        animatable.snapTo(value)
    }
    
    suspend fun stop() {
        animatable.stop()
    }
}
