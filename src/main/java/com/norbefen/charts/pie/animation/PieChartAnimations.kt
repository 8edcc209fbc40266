package com.norbefen.charts.pie.animation

import androidx.compose.animation.core.AnimationSpec

import com.norbefen.charts.common.animation.ChartAnimation

data class PieChartAnimations(val scale: Scale? = null, val growth: Growth? = null) {

    // Scales the outer radius, and with it the inner one.
    class Scale(
        spec: AnimationSpec<Float>,
        initialValue: Float = 0f,
    ) : ChartAnimation(spec, initialValue)

    // Sweeps every slice from its start angle.
    class Growth(
        spec: AnimationSpec<Float>,
        initialValue: Float = 0f,
    ) : ChartAnimation(spec, initialValue)

    companion object {
        val None = PieChartAnimations()
    }

}
