/*
 * Holds one chart data value as a Double that can be ordered, added and subtracted, and maps it to
 * a pixel position along a single axis. Each mapping takes the value's fraction of the min to max
 * range and scales it linearly to the chart size. Some overloads shrink the drawable span by start
 * and end padding; the others use the whole size. The Int-size overloads only convert the size to
 * Float and delegate, and inverted results are mirrored about the chart size.
 */
package com.norbefen.charts.common.model

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset

@JvmInline
@Immutable
value class ChartValueCoordinate(val value: Double) : Comparable<ChartValueCoordinate> {
    override fun compareTo(other: ChartValueCoordinate): Int {
        return compareValues(value, other.value)
    }

    @Stable
    operator fun plus(other: ChartValueCoordinate): ChartValueCoordinate {
        return ChartValueCoordinate(this.value + other.value)
    }

    @Stable
    operator fun minus(other: ChartValueCoordinate): ChartValueCoordinate {
        return ChartValueCoordinate(this.value - other.value)
    }

    internal fun toChartPixelCoordinate(
        chartSize: Int,
        offset: Offset,
        minCoordinate: ChartValueCoordinate,
        maxCoordinate: ChartValueCoordinate,
        inverted: Boolean,
    ): ChartPixelCoordinate {
        return toChartPixelCoordinate(
            chartSize = chartSize.toFloat(),
            offset = offset,
            minCoordinate = minCoordinate,
            maxCoordinate = maxCoordinate,
            inverted = inverted,
        )
    }

    internal fun toChartPixelCoordinate(
        chartSize: Int,
        minCoordinate: ChartValueCoordinate,
        maxCoordinate: ChartValueCoordinate,
        inverted: Boolean,
    ): ChartPixelCoordinate {
        return toChartPixelCoordinate(
            chartSize = chartSize.toFloat(),
            minCoordinate = minCoordinate,
            maxCoordinate = maxCoordinate,
            inverted = inverted,
        )
    }

    internal fun toChartPixelCoordinate(
        chartSize: Float,
        offset: Offset,
        minCoordinate: ChartValueCoordinate,
        maxCoordinate: ChartValueCoordinate,
        inverted: Boolean,
    ): ChartPixelCoordinate {
        // Fraction of the range, with min giving 0 and max giving 1; values outside the range give
        // fractions below 0 or above 1. If max equals min, the Double division does not throw and
        // yields an infinite or NaN fraction.
        val coordinate = (value - minCoordinate.value) / (maxCoordinate - minCoordinate).value
        val startOffset = offset.x
        // The offset's y component is the end padding along this same axis, not a vertical
        // position.
        val endOffset = offset.y
        val size = chartSize - startOffset - endOffset
        // Example: value 5, min 0, max 10, chartSize 100 and offset (10, 20) give fraction 0.5 and
        // span 70, so the position is 10 + 35 = 45.
        val pixelCoordinate = startOffset + coordinate * size

        // Inversion subtracts the whole chart size, not the padded span, so 45 becomes 55 in the
        // example above.
        return if (inverted) {
            ChartPixelCoordinate(chartSize - pixelCoordinate.toFloat())
        } else {
            ChartPixelCoordinate(pixelCoordinate.toFloat())
        }
    }

    internal fun toChartPixelCoordinate(
        chartSize: Float,
        minCoordinate: ChartValueCoordinate,
        maxCoordinate: ChartValueCoordinate,
        inverted: Boolean,
    ): ChartPixelCoordinate {
        val coordinate = (value - minCoordinate.value) / (maxCoordinate - minCoordinate).value
        // Without padding, value 5 in range 0 to 10 on size 100 maps to 50, or 50 again when
        // inverted.
        val pixelCoordinate = coordinate * chartSize

        return if (inverted) {
            ChartPixelCoordinate(chartSize - pixelCoordinate.toFloat())
        } else {
            ChartPixelCoordinate(pixelCoordinate.toFloat())
        }
    }
}
