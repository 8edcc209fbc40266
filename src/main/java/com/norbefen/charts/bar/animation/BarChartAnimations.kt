/*
 * Defines the optional growth animation for vertical bar charts, with None as the instance whose
 * growth is null. Growth scales a bar's height by its animated fraction and moves the bar's top so
 * that the baseline edge stays fixed while the bar grows.
 */
package com.norbefen.charts.bar.animation

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.common.animation.ChartAnimation

data class BarChartAnimations(val growth: Growth? = null) {

    class Growth(
        spec: AnimationSpec<Float>,
        initialValue: Float = 0f,
    ) : ChartAnimation(spec, initialValue) {

        // Grows the bar from its baseline: the bottom edge for positive bars, the top edge for negative ones.
        internal fun getRect(offset: BarChartData.OffsetCategory.Offset): Rect {
            val originalHeight = offset.size.height

            // For a fraction of 0.5 and a height of 100, the drawn height is 50.
            val animatedHeight = originalHeight * this.animatable.value
            // Negative bars keep their top y because the top is their baseline; positive bars move
            // the top down by the height not yet grown, e.g. top 20, height 100, animated 50 gives
            // y 70, so the bottom stays at 120.
            val animatedY = if (offset.isNegative)
                offset.topLeft.y.value
            else
                offset.topLeft.y.value + originalHeight - animatedHeight

            return Rect(
                offset = Offset(offset.topLeft.x.value, animatedY),
                size = Size(offset.size.width, animatedHeight),
            )
        }

    }

    companion object {
        val None = BarChartAnimations()
    }

}
