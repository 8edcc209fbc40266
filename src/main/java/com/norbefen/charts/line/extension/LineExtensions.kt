/*
 * Derives a chart line's value bounds and projects its points into canvas pixel offsets. The min
 * and max properties supply the values that toOffsetLine takes as minXValue through maxYValue.
 * toOffsetLine then maps each point through toChartPixel and carries over the line's order, tag
 * and styling. One overload takes an IntSize plus x and y axis offsets, and the other takes a
 * plain Size with no offsets.
 */
package com.norbefen.charts.line.extension

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.line.model.LineChartData
import com.norbefen.charts.line.model.LineChartData.Line.PointsOrder

// When the points are ordered along the axis, the extremes are the first and last points.
internal val LineChartData.Line.minX: ChartValueCoordinate?
    get()= when {
        // An empty line has no range, so the result is null. The guard also keeps minOf and maxOf
        // from throwing on an empty list.
        points.isEmpty() -> null
        else -> {
            when (pointsOrder) {
                // Reads the first x without scanning, so it is the minimum only if points ascend
                // in x. For example, x values 1, 4, 9 give 1.
                LineChartData.Line.PointsOrder.Ordered.X -> {
                    points.first().x
                }
                // Y order says nothing about x, so both cases scan every point.
                PointsOrder.Ordered.Y,
                PointsOrder.Unordered -> {
                    points.minOf { it.x }
                }
            }
        }
    }

internal val LineChartData.Line.maxX: ChartValueCoordinate?
    get()= when {
        points.isEmpty() -> null
        else -> {
            when (pointsOrder) {
                // Mirrors minX: the last x is the maximum only when points ascend in x.
                LineChartData.Line.PointsOrder.Ordered.X -> {
                    points.last().x
                }
                PointsOrder.Ordered.Y,
                PointsOrder.Unordered -> {
                    points.maxOf { it.x }
                }
            }
        }
    }

internal val LineChartData.Line.minY: ChartValueCoordinate?
    get()= when {
        points.isEmpty() -> null
        else -> {
            when (pointsOrder) {
                // Y-ordered lines read the first y, while x-ordered and unordered lines fall
                // through to a full scan.
                LineChartData.Line.PointsOrder.Ordered.Y -> {
                    points.first().y
                }
                PointsOrder.Ordered.X,
                PointsOrder.Unordered -> {
                    points.minOf { it.y }
                }
            }
        }
    }

internal val LineChartData.Line.maxY: ChartValueCoordinate?
    get()= when {
        points.isEmpty() -> null
        else -> {
            when (pointsOrder) {
                LineChartData.Line.PointsOrder.Ordered.Y -> {
                    points.last().y
                }
                PointsOrder.Ordered.X,
                PointsOrder.Unordered -> {
                    points.maxOf { it.y }
                }
            }
        }
    }


internal fun LineChartData.Line.toOffsetLine(
    canvasSize: IntSize,
    xOffset: Offset,
    yOffset: Offset,
    minXValue: ChartValueCoordinate,
    maxXValue: ChartValueCoordinate,
    minYValue: ChartValueCoordinate,
    maxYValue: ChartValueCoordinate,
): LineChartData.OffsetLine {
    // Each point yields exactly one offset, so offsets keeps the same count and order as points.
    // An index into offsets therefore maps back to its source point.
    val pixels = this.points
        .map {point ->
            point.toChartPixel(
                chartSize = canvasSize,
                xAxisOffset = xOffset,
                yAxisOffset = yOffset,
                minXValue = minXValue,
                maxXValue = maxXValue,
                minYValue = minYValue,
                maxYValue = maxYValue,
            ).offset
        }

    // pointsOrder is copied so later searches on the offset line can still rely on the ordering.
    return LineChartData.OffsetLine(
        offsets = pixels,
        pointsOrder = this.pointsOrder,
        tag = this.tag,
        customization = this.customization,
        fillCustomization = this.fillCustomization,
    )
}

/**
 * Same projection without axis offsets, for a float Size canvas.
 */
internal fun LineChartData.Line.toOffsetLine(
    canvasSize: Size,
    minXValue: ChartValueCoordinate,
    maxXValue: ChartValueCoordinate,
    minYValue: ChartValueCoordinate,
    maxYValue: ChartValueCoordinate,
): LineChartData.OffsetLine {
    val pixels = this.points
        .map {point ->
            point.toChartPixel(
                chartSize = canvasSize,
                minXValue = minXValue,
                maxXValue = maxXValue,
                minYValue = minYValue,
                maxYValue = maxYValue,
            ).offset
        }

    return LineChartData.OffsetLine(
        offsets = pixels,
        pointsOrder = this.pointsOrder,
        tag = this.tag,
        customization = this.customization,
        fillCustomization = this.fillCustomization,
    )
}

/**
 * Every line is projected against the same min and max values, so all lines share one scale
 * instead of each fitting its own range.
 */
internal fun List<LineChartData.Line>.toOffsetLines(
    canvasSize: IntSize,
    xOffset: Offset,
    yOffset: Offset,
    minXValue: ChartValueCoordinate,
    maxXValue: ChartValueCoordinate,
    minYValue: ChartValueCoordinate,
    maxYValue: ChartValueCoordinate,
): List<LineChartData.OffsetLine> = map {
    it.toOffsetLine(
        canvasSize = canvasSize,
        xOffset = xOffset,
        yOffset = yOffset,
        minXValue = minXValue,
        maxXValue = maxXValue,
        minYValue = minYValue,
        maxYValue = maxYValue,
    )
}

internal fun List<LineChartData.Line>.toOffsetLines(
    canvasSize: Size,
    minXValue: ChartValueCoordinate,
    maxXValue: ChartValueCoordinate,
    minYValue: ChartValueCoordinate,
    maxYValue: ChartValueCoordinate,
): List<LineChartData.OffsetLine> = map {
    it.toOffsetLine(
        canvasSize = canvasSize,
        minXValue = minXValue,
        maxXValue = maxXValue,
        minYValue = minYValue,
        maxYValue = maxYValue,
    )
}
