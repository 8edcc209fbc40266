/*
 * Maps chart values back to pixel positions by handing each coordinate, with the chart's width or
 * height and its value range, to ChartValueCoordinate.toChartPixelCoordinate. The x axis is passed
 * as not inverted and y as inverted, the same flags ChartPixel uses for the opposite direction. A
 * top-level factory builds a ChartValue from two plain Doubles.
 */
package com.norbefen.charts.common.model

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize

/**
 * Being a data class, two values with equal x and y compare equal and share a hash code.
 */
data class ChartValue(val x: ChartValueCoordinate, val y: ChartValueCoordinate) {

    /**
     * Width pairs with the x range and xAxisOffset, and height with the y range and yAxisOffset.
     */
    internal fun toChartPixel(
        chartSize: IntSize,
        xAxisOffset: Offset,
        yAxisOffset: Offset,
        minXValue: ChartValueCoordinate,
        maxXValue: ChartValueCoordinate,
        minYValue: ChartValueCoordinate,
        maxYValue: ChartValueCoordinate,
    ): ChartPixel = ChartPixel(
        x = x.toChartPixelCoordinate(
            chartSize = chartSize.width,
            offset = xAxisOffset,
            minCoordinate = minXValue,
            maxCoordinate = maxXValue,
            inverted = false,
        ),
        y = y.toChartPixelCoordinate(
            chartSize = chartSize.height,
            offset = yAxisOffset,
            minCoordinate = minYValue,
            maxCoordinate = maxYValue,
            inverted = true,
        ),
    )

    /**
     * No axis padding here, so the whole IntSize spans the value range.
     */
    internal fun toChartPixel(
        chartSize: IntSize,
        minXValue: ChartValueCoordinate,
        maxXValue: ChartValueCoordinate,
        minYValue: ChartValueCoordinate,
        maxYValue: ChartValueCoordinate,
    ): ChartPixel = ChartPixel(
        x = x.toChartPixelCoordinate(
            chartSize = chartSize.width,
            minCoordinate = minXValue,
            maxCoordinate = maxXValue,
            inverted = false,
        ),
        y = y.toChartPixelCoordinate(
            chartSize = chartSize.height,
            minCoordinate = minYValue,
            maxCoordinate = maxYValue,
            inverted = true,
        ),
    )

    /**
     * Takes a float Size, so fractional widths and heights are passed on unrounded.
     */
    internal fun toChartPixel(
        chartSize: Size,
        minXValue: ChartValueCoordinate,
        maxXValue: ChartValueCoordinate,
        minYValue: ChartValueCoordinate,
        maxYValue: ChartValueCoordinate,
    ): ChartPixel = ChartPixel(
        x = x.toChartPixelCoordinate(
            chartSize = chartSize.width,
            minCoordinate = minXValue,
            maxCoordinate = maxXValue,
            inverted = false,
        ),
        y = y.toChartPixelCoordinate(
            chartSize = chartSize.height,
            minCoordinate = minYValue,
            maxCoordinate = maxYValue,
            inverted = true,
        ),
    )
}

// DSL syntax sugar
@Stable
inline fun ChartValue(x: Double, y: Double): ChartValue {
    // Wraps each Double in a ChartValueCoordinate.
    return ChartValue(
        x = ChartValueCoordinate(x),
        y = ChartValueCoordinate(y),
    )
}
