package com.norbefen.charts.bar.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.norbefen.charts.common.model.ChartPixel
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.common.model.DpCornerRadius
import com.norbefen.charts.common.model.GridChartData

/**
 * Data of the vertical bar chart: the x axis holds one place per value index, the y axis the
 * values.
 */
@Immutable
data class BarChartData(
    val xAxis: CategoryAxis?,
    val yAxis: ValueAxis,
) {

    /**
     * Spaces are between the places of neighbouring value indices (categoriesSpace) and, when
     * grouped, between the bars of one place (barsSpace).
     */
    sealed interface Type {
        val categoriesSpace: Dp

        data class Grouped(override val categoriesSpace: Dp, val barsSpace: Dp) : Type

        data class Stacked(override val categoriesSpace: Dp) : Type
    }

    /**
     * The axis of the values; minValue and maxValue are computed from the categories when null.
     * It serves as the y axis of BarChart and the bottom axis of HorizontalBarChart.
     */
    @Immutable
    data class ValueAxis(
        val type: Type,
        val categories: List<Category>,
        val value: GridChartData.AxisValue,
        val minValue: Double? = null,
        val maxValue: Double? = null,
        val valueView: (@Composable (ChartValueCoordinate) -> Unit)? = null,
        override val gridLines: GridChartData.GridLines? = null,
        override val dividerCustomization: GridChartData.LineCustomization? = null,
    ) : GridChartData.Axis.XAxis, GridChartData.Axis.YAxis {
        // The value axis has no offset of its own.
        override val offset: DpOffset
            get() = DpOffset.Zero
    }

    /**
     * The axis of the value indices; valueView gets an index. Its offset pads the start (x) and
     * the end (y) of the axis.
     */
    @Immutable
    data class CategoryAxis(
        override val offset: DpOffset = DpOffset.Zero,
        val valueView: (@Composable (index: Int) -> Unit)? = null,
        override val gridLines: GridChartData.GridLines? = null,
        override val dividerCustomization: GridChartData.LineCustomization? = null,
    ) : GridChartData.Axis.XAxis, GridChartData.Axis.YAxis

    @Immutable
    data class Category(
        val values: List<ChartValueCoordinate>,
        val tag: Int,
        val customization: BarCustomization,
    )

    /**
     * Corner radii are named for a bar growing up (BarChart) or right (HorizontalBarChart);
     * negative bars mirror them.
     */
    @Immutable
    data class BarCustomization(
        val brush: Brush,
        val alpha: Float = 1f,
        val colorFilter: ColorFilter? = null,
        val blendMode: BlendMode = DrawScope.DefaultBlendMode,
        val topLeftCornerRadius: DpCornerRadius = DpCornerRadius.Zero,
        val topRightCornerRadius: DpCornerRadius = DpCornerRadius.Zero,
        val bottomLeftCornerRadius: DpCornerRadius = DpCornerRadius.Zero,
        val bottomRightCornerRadius: DpCornerRadius = DpCornerRadius.Zero,
    )

    /**
     * A category laid out in canvas pixels, one offset per value.
     */
    @Immutable
    data class OffsetCategory(
        val offsets: List<Offset>,
        val tag: Int,
        val customization: BarCustomization,
    ) {
        @Immutable
        data class Offset(
            val topLeft: ChartPixel,
            val size: Size,
            val isNegative: Boolean,
        )
    }

    /**
     * view is shown for the hovered or pressed bar (category tag, value index), placed by
     * getViewOffset in BarChart and by getViewOffsetHorizontal in HorizontalBarChart.
     */
    @Immutable
    data class BarHover(
        val view: @Composable (tag: Int, index: Int) -> Unit,
        val getViewOffset: (density: Density, canvasSize: IntSize, viewSize: IntSize, offset: OffsetCategory.Offset) -> IntOffset,
        val getViewOffsetHorizontal: (density: Density, canvasSize: IntSize, viewSize: IntSize, offset: OffsetCategory.Offset) -> IntOffset,
    )
}
