/*
 * Defines the optional growth animation for horizontal bar charts, with None as the instance whose
 * growth is null. Growth scales a bar's width by its animated fraction and moves the bar's left
 * edge so that the baseline edge stays fixed while the bar grows.
 */
package com.norbefen.charts.bar.animation

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.common.animation.ChartAnimation

data class HorizontalBarChartAnimations(val growth: Growth? = null) {

    class Growth(
        spec: AnimationSpec<Float>,
        initialValue: Float = 0f,
    ) : ChartAnimation(spec, initialValue) {

        // Grows the bar from its baseline: the left edge for positive bars, the right edge for negative ones.
        internal fun getRect(offset: BarChartData.OffsetCategory.Offset): Rect {
            val originalWidth = offset.size.width

            // For a fraction of 0.25 and a width of 80, the drawn width is 20.
            val animatedWidth = originalWidth * this.animatable.value
            // Negative bars move their left edge right by the width not yet grown, e.g. x 10,
            // width 80, animated 20 gives x 70, so the right edge stays at 90; positive bars keep
            // their left x.
            val animatedX = if (offset.isNegative)
                offset.topLeft.x.value + originalWidth - animatedWidth
            else
                offset.topLeft.x.value

            return Rect(
                offset = Offset(animatedX, offset.topLeft.y.value),
                size = Size(animatedWidth, offset.size.height),
            )
        }

    }

    companion object {
        val None = HorizontalBarChartAnimations()
    }

}
