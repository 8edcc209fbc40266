/*
 * Converts a point in chart pixels into chart values, one axis at a time through
 * ChartPixelCoordinate. The y axis is passed as inverted, so a larger pixel y yields a smaller
 * value. The two overloads differ only in whether axis padding offsets are subtracted first.
 */
package com.norbefen.charts.common.model

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import kotlin.jvm.JvmInline

/**
 * Wraps one Offset, and x and y are rebuilt from it on each read.
 */
@JvmInline
@Immutable
value class ChartPixel(
    val offset: Offset,
) {
    constructor(
        x: ChartPixelCoordinate,
        y: ChartPixelCoordinate,
    ) : this(Offset(x = x.value, y = y.value))

    @Stable
    val x: ChartPixelCoordinate
        get() = ChartPixelCoordinate(value = offset.x)

    @Stable
    val y: ChartPixelCoordinate
        get() = ChartPixelCoordinate(value = offset.y)

    /**
     * The padding is removed before scaling. For width 100, xAxisOffset (10, 10) and range 0 to
     * 10, pixel x 10 maps to 0 and pixel x 90 maps to 10.
     */
    internal fun toChartValue(
        chartSize: IntSize,
        xAxisOffset: Offset,
        yAxisOffset: Offset,
        minXValue: ChartValueCoordinate,
        maxXValue: ChartValueCoordinate,
        minYValue: ChartValueCoordinate,
        maxYValue: ChartValueCoordinate,
    ): ChartValue = ChartValue(
        x = x.toChartValueCoordinate(
            chartSize = chartSize.width,
            offset = xAxisOffset,
            minCoordinate = minXValue,
            maxCoordinate = maxXValue,
            inverted = false,
        ),
        y = y.toChartValueCoordinate(
            chartSize = chartSize.height,
            offset = yAxisOffset,
            minCoordinate = minYValue,
            maxCoordinate = maxYValue,
            inverted = true,
        ),
    )

    /**
     * Here the whole size spans the range. For height 200 and y range 0 to 10, pixel y 50 gives
     * (200 − 50) / 200 × 10 = 7.5. A zero size divides by zero and gives a non-finite float.
     */
    internal fun toChartValue(
        chartSize: IntSize,
        minXValue: ChartValueCoordinate,
        maxXValue: ChartValueCoordinate,
        minYValue: ChartValueCoordinate,
        maxYValue: ChartValueCoordinate,
    ): ChartValue = ChartValue(
        x = x.toChartValueCoordinate(
            chartSize = chartSize.width,
            minCoordinate = minXValue,
            maxCoordinate = maxXValue,
            inverted = false,
        ),
        y = y.toChartValueCoordinate(
            chartSize = chartSize.height,
            minCoordinate = minYValue,
            maxCoordinate = maxYValue,
            inverted = true,
        ),
    )
}
