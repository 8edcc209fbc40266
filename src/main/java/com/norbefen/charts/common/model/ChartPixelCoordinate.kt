package com.norbefen.charts.common.model

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset

import kotlin.jvm.JvmInline

@JvmInline
@Immutable
value class ChartPixelCoordinate(val value: Float) {

    // The axis offset holds the padding at the start (x) and at the end (y) of the axis;
    // an inverted axis is measured from the far end of the chart, as for the y-axis.
    internal fun toChartValueCoordinate(
        chartSize: Int,
        offset: Offset,
        minCoordinate: ChartValueCoordinate,
        maxCoordinate: ChartValueCoordinate,
        inverted: Boolean,
    ): ChartValueCoordinate = if (inverted) {
        // E.g. chartSize 120, offset (10, 10), bounds 0..4: value 30 gives (120 - 30 - 10) / 100 *
        // 4 = 3.2.
        ChartValueCoordinate(
            value = (((chartSize - value - offset.x) / (chartSize - offset.x - offset.y)) * (maxCoordinate.value - minCoordinate.value) + minCoordinate.value).toDouble(),
        )
    } else {
        // With the same numbers, value 60 gives (60 - 10) / 100 * 4 = 2.0; pixels inside the
        // padding map outside the bounds.
        ChartValueCoordinate(
            value = (((value - offset.x) / (chartSize - offset.x - offset.y)) * (maxCoordinate.value - minCoordinate.value) + minCoordinate.value).toDouble(),
        )
    }

    /**
     * The division is in Float, so a zero chartSize yields NaN or infinity, not an exception.
     */
    internal fun toChartValueCoordinate(
        chartSize: Int,
        minCoordinate: ChartValueCoordinate,
        maxCoordinate: ChartValueCoordinate,
        inverted: Boolean,
    ): ChartValueCoordinate = if (inverted) {
        ChartValueCoordinate(
            value = (((chartSize - value) / chartSize) * (maxCoordinate.value - minCoordinate.value) + minCoordinate.value).toDouble(),
        )
    } else {
        ChartValueCoordinate(
            value = ((value / chartSize) * (maxCoordinate.value - minCoordinate.value) + minCoordinate.value).toDouble(),
        )
    }
}
