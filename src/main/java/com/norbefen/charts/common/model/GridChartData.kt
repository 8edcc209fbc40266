package com.norbefen.charts.common.model

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * What GridChartCanvas reads of a chart's axes: grid lines, dividers and, for y axes, the offset.
 */
object GridChartData {

    interface Axis {

        val gridLines: GridLines?
        val dividerCustomization: LineCustomization?

        interface XAxis : Axis

        interface YAxis : Axis {
            // x pads the start of the axis and y its end, in the order the conversions read them.
            val offset: DpOffset
        }
    }

    /**
     * Values at which an axis draws its labels and grid lines, given the axis range.
     */
    fun interface AxisValue {
        fun getValues(minValue: ChartValueCoordinate, maxValue: ChartValueCoordinate): List<ChartValueCoordinate>
    }

    /**
     * showFirstLine and showLastLine hide the lines at the first and last axis values.
     */
    @Immutable
    data class GridLines(
        val customization: LineCustomization,
        val showFirstLine: Boolean = true,
        val showLastLine: Boolean = true,
    )

    /**
     * Line style of grid lines, dividers and chart lines.
     */
    @Immutable
    data class LineCustomization(
        val brush: Brush,
        val thickness: Dp = 1.dp,
        val alpha: Float = 1f,
        val cap: StrokeCap = StrokeCap.Butt,
        val join: StrokeJoin = StrokeJoin.Miter,
        val miter: Float = Stroke.DefaultMiter,
        val pathEffect: PathEffect? = null,
        val colorFilter: ColorFilter? = null,
        val blendMode: BlendMode = DrawScope.DefaultBlendMode,
    )
}
