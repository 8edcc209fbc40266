/*
 * Tests for the line-chart helpers: nearest-point lookup across the three point orders, and how a
 * line's min and max coordinates depend on the order it declares.
 */
package com.norbefen.charts.line

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.line.extension.maxX
import com.norbefen.charts.line.extension.maxY
import com.norbefen.charts.line.extension.minX
import com.norbefen.charts.line.extension.minY
import com.norbefen.charts.line.model.LineChartData.Line.PointsOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LineRulesTest {

    @Test
    fun closestIndexDistanceTakesTheNearestInRange() {
        val offsets = listOf(Offset(0f, 0f), Offset(10f, 0f), Offset(20f, 0f))
        // With x at 0, 10 and 20 and a touch at x 12, the nearest point is index 1, 2 px away.
        assertEquals(1 to 2f, PointsOrder.Unordered.getClosestIndexDistance(offsets, Offset(12f, 0f)) { _, _ -> true })
        // The predicate rejects the point at x 10, so index 2 wins at distance 8 even though index
        // 0 also passes.
        assertEquals(2 to 8f, PointsOrder.Ordered.X.getClosestIndexDistance(offsets, Offset(12f, 0f)) { point, _ -> point.x != 10f })
        // No point lies within 1 px of the touch, so the result is null.
        assertNull(PointsOrder.Ordered.Y.getClosestIndexDistance(offsets, Offset(12f, 0f)) { point, touch -> (point - touch).getDistance() < 1f })
    }

    @Test
    fun lineMinAndMaxFollowThePointsOrder() {
        fun c(v: Double) = ChartValueCoordinate(v)
        val points = arrayOf(1.0 to 4.0, 5.0 to 2.0, 3.0 to 6.0)
        val byX = line(1, Color.Red, *points, order = PointsOrder.Ordered.X)
        // Ordered by X, the X bounds come from the first and last points (1 and 3), while Y is
        // scanned in full (2 to 6).
        assertEquals(listOf(c(1.0), c(3.0), c(2.0), c(6.0)), listOf(byX.minX, byX.maxX, byX.minY, byX.maxY))
        val byY = line(1, Color.Red, *points, order = PointsOrder.Ordered.Y)
        // Ordered by Y, the mirror applies: Y comes from the first and last points (4 and 6) and X
        // is scanned (1 to 5).
        assertEquals(listOf(c(1.0), c(5.0), c(4.0), c(6.0)), listOf(byY.minX, byY.maxX, byY.minY, byY.maxY))
        val unordered = line(1, Color.Red, *points, order = PointsOrder.Unordered)
        assertEquals(listOf(c(1.0), c(5.0), c(2.0), c(6.0)), listOf(unordered.minX, unordered.maxX, unordered.minY, unordered.maxY))
        // A line with no points has no bounds.
        assertNull(line(1, Color.Red).maxY)
    }
}
