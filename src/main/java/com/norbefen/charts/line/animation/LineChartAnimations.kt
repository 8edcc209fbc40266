package com.norbefen.charts.line.animation

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.norbefen.charts.common.animation.ChartAnimation

data class LineChartAnimations(val reveal: Reveal? = null, val growth: Growth? = null) {

    // Uncovers the lines from left to right; the paddings widen the uncovered area past the
    // canvas edges so thick strokes are not cut off.
    class Reveal(
        spec: AnimationSpec<Float>,
        initialValue: Float = 0f,
        val rectHorizontalPadding: Dp = 0.dp,
        val rectVerticalPadding: Dp = 0.dp,
    ) : ChartAnimation(spec, initialValue)

    // Raises the points from the bottom edge to their values.
    class Growth(
        spec: AnimationSpec<Float>,
        initialValue: Float = 0f,
    ) : ChartAnimation(spec, initialValue)

    companion object {
        val None = LineChartAnimations()
    }

}
