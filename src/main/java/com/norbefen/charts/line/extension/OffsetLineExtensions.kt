/*
 * Finds the offset nearest a touch point on a projected line.
 */
package com.norbefen.charts.line.extension

import androidx.compose.ui.geometry.Offset
import com.norbefen.charts.line.model.LineChartData

internal fun LineChartData.OffsetLine.getClosestIndexDistance(
    touchPoint: Offset,
    isInRange: (Offset, Offset) -> Boolean
): Pair<Int, Float>? = when (this.offsets.isEmpty()) {
    // No offsets means no candidate; otherwise the search depends on pointsOrder.
    true -> null
    else -> pointsOrder.getClosestIndexDistance(
        offsets = offsets,
        touchPoint = touchPoint,
        isInRange = isInRange
    )
}
