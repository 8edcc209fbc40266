package com.norbefen.charts.line.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.norbefen.charts.common.model.ChartPixel
import com.norbefen.charts.common.model.ChartValue
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.common.model.GridChartData

/**
 * Lines are drawn against the y axis that holds them and the shared bottom axis. The offsets pad
 * the start (x) and the end (y) of an axis.
 */
@Immutable
data class LineChartData(
    val leftAxis: YAxis?,
    val rightAxis: YAxis?,
    val bottomAxis: XAxis?,
    val xAxisOffset: DpOffset = DpOffset.Zero,
) {

    /**
     * minValue and maxValue are computed from the lines when null.
     */
    @Immutable
    data class YAxis(
        val lines: List<Line>,
        val value: GridChartData.AxisValue,
        val minValue: Double? = null,
        val maxValue: Double? = null,
        override val offset: DpOffset = DpOffset.Zero,
        val valueView: (@Composable (ChartValueCoordinate) -> Unit)? = null,
        override val gridLines: GridChartData.GridLines? = null,
        override val dividerCustomization: GridChartData.LineCustomization? = null,
    ) : GridChartData.Axis.YAxis

    @Immutable
    data class XAxis(
        val value: GridChartData.AxisValue,
        val minValue: Double? = null,
        val maxValue: Double? = null,
        val valueView: (@Composable (ChartValueCoordinate) -> Unit)? = null,
        override val gridLines: GridChartData.GridLines? = null,
        override val dividerCustomization: GridChartData.LineCustomization? = null,
    ) : GridChartData.Axis.XAxis

    /**
     * fillCustomization fills the area between the line and the bottom edge.
     */
    @Immutable
    data class Line(
        val points: List<ChartValue>,
        val pointsOrder: PointsOrder,
        val tag: Int,
        val customization: GridChartData.LineCustomization,
        val fillCustomization: FillCustomization? = null,
    ) {

        /**
         * An ordered line promises points ascending along that axis, so its extremes are its
         * first and last points.
         */
        sealed interface PointsOrder {

            sealed interface Ordered : PointsOrder {
                data object X : Ordered
                data object Y : Ordered
            }

            data object Unordered : PointsOrder

            /**
             * Index and distance of the offset nearest to touchPoint among those isInRange
             * accepts, or null when it accepts none.
             */
            fun getClosestIndexDistance(
                offsets: List<Offset>,
                touchPoint: Offset,
                isInRange: (Offset, Offset) -> Boolean,
            ): Pair<Int, Float>? = offsets.withIndex()
                .filter { (_, offset) -> isInRange(offset, touchPoint) }
                .map { (index, offset) -> index to (offset - touchPoint).getDistance() }
                .minByOrNull { it.second }
        }

        @Immutable
        data class FillCustomization(
            val brush: Brush,
            val alpha: Float = 1f,
            val colorFilter: ColorFilter? = null,
            val blendMode: BlendMode = DrawScope.DefaultBlendMode,
        )
    }

    /**
     * A line mapped to canvas pixels, one offset per point.
     */
    @Immutable
    data class OffsetLine(
        val offsets: List<Offset>,
        val pointsOrder: Line.PointsOrder,
        val tag: Int,
        val customization: GridChartData.LineCustomization,
        val fillCustomization: Line.FillCustomization?,
    )

    /**
     * isPointInRange(density, point, touch) tells whether a touch picks a point; view shows the
     * clicked point (line tag, index), placed by getViewOffset.
     */
    @Immutable
    data class PointClick(
        val isPointInRange: (Density, Offset, Offset) -> Boolean,
        val view: @Composable (lineTag: Int, index: Int) -> Unit,
        val getViewOffset: (density: Density, canvasSize: IntSize, viewSize: IntSize, point: ChartPixel) -> IntOffset,
    )

    /**
     * pointDragged gets the line tag, the point index and the value under the pointer.
     */
    @Immutable
    data class PointDrag(
        val isPointInRange: (Density, Offset, Offset) -> Boolean,
        val pointDragged: (lineTag: Int, index: Int, value: ChartValue) -> Unit,
    )
}
