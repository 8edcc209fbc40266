/*
 * Groups the optional animations of the dynamic pie chart; only growth exists, and it stays null
 * unless one is given.
 */
package com.norbefen.charts.pie.animation

import androidx.compose.animation.core.AnimationSpec

import com.norbefen.charts.common.animation.ChartAnimation

data class DynamicPieChartAnimations(val growth: Growth? = null) {

    // Sweeps every slice from its start angle.
    class Growth(
        spec: AnimationSpec<Float>,
        initialValue: Float = 0f,
    ) : ChartAnimation(spec, initialValue)

    companion object {
        /**
         * An instance with no growth animation set.
         */
        val None = DynamicPieChartAnimations()
    }

}
