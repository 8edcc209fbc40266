/*
 * Unit checks of the conversion rules, with no UI. They cover value to pixel and back along one
 * axis, whole-point conversions that flip y, the overflow arithmetic of TouchSlopDetector, and
 * containment between Position values. An Offset passed to a conversion acts as a (start, end)
 * padding in pixels that shortens the usable length. The inverted flag measures from the far end.
 */
package com.norbefen.charts.common

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.unit.IntSize
import com.norbefen.charts.common.extension.TouchSlopDetector
import com.norbefen.charts.common.model.ChartPixel
import com.norbefen.charts.common.model.ChartPixelCoordinate
import com.norbefen.charts.common.model.ChartValue
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.common.model.Position
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {

    private val zero = ChartValueCoordinate(0.0)
    private val four = ChartValueCoordinate(4.0)

    @Test
    fun valueToPixelWithOffsetsAndInversion() {
        val value = ChartValueCoordinate(2.0)
        // offset (10, 10) leaves 100 of 120 pixels: 2 of 0..4 lands 50 past the start padding.
        assertEquals(60f, value.toChartPixelCoordinate(120, Offset(10f, 10f), zero, four, false).value, 1e-4f)
        // 2 is the midpoint of 0..4 and the two paddings are equal, so inverting gives the same
        // 60.
        assertEquals(60f, value.toChartPixelCoordinate(120, Offset(10f, 10f), zero, four, true).value, 1e-4f)
        // With no paddings all 120 px are used. 1 of 0..4 is a quarter, so it lands at 30, or at
        // 120 - 30 = 90 when inverted.
        assertEquals(30f, ChartValueCoordinate(1.0).toChartPixelCoordinate(120, zero, four, false).value, 1e-4f)
        assertEquals(90f, ChartValueCoordinate(1.0).toChartPixelCoordinate(120, zero, four, true).value, 1e-4f)
    }

    @Test
    fun pixelToValueWithOffsetsAndInversion() {
        val pixel = ChartPixelCoordinate(30f)
        // Back from pixel to value: (30 - 10) / 100 * 4 = 0.8. Inverted, the distance from the far
        // padding is 120 - 10 - 30 = 80, which gives 3.2.
        assertEquals(0.8, pixel.toChartValueCoordinate(120, Offset(10f, 10f), zero, four, false).value, 1e-6)
        assertEquals(3.2, pixel.toChartValueCoordinate(120, Offset(10f, 10f), zero, four, true).value, 1e-6)
        // With no paddings: 30 / 120 * 4 = 1.0, and 90 / 120 * 4 = 3.0 when inverted.
        assertEquals(1.0, pixel.toChartValueCoordinate(120, zero, four, false).value, 1e-6)
        assertEquals(3.0, pixel.toChartValueCoordinate(120, zero, four, true).value, 1e-6)
    }

    @Test
    fun pointConversionsAreInverseAndFlipY() {
        val size = IntSize(200, 100)
        val point = ChartValue(2.5, 1.0)
        // x is 20 + 2.5 / 10 * 180 = 65. y runs upward: 1 of 0..4 is a quarter of the 90 px left
        // after the 10 px end padding, which is 22.5, so y = 100 - 22.5 = 77.5.
        val pixel = point.toChartPixel(size, Offset(20f, 0f), Offset(0f, 10f), zero, ChartValueCoordinate(10.0), zero, four)
        assertEquals(Offset(65f, 77.5f), pixel.offset)
        // Converting back with the same size, paddings and ranges should return the original
        // value, within rounding.
        val back = pixel.toChartValue(size, Offset(20f, 0f), Offset(0f, 10f), zero, ChartValueCoordinate(10.0), zero, four)
        assertEquals(2.5, back.x.value, 1e-4)
        assertEquals(1.0, back.y.value, 1e-4)
        // With no paddings: 50 / 200 * 10 = 2.5 and (100 - 25) / 100 * 4 = 3.0.
        assertEquals(ChartValue(2.5, 3.0), ChartPixel(Offset(50f, 25f)).toChartValue(size, zero, ChartValueCoordinate(10.0), zero, four))
    }

    @Test
    fun touchSlopOverflowIsThePartPastTheSlop() {
        val detector = TouchSlopDetector()
        // (3, 0) has length 3, which is under the slop of 5, so there is no overflow yet.
        assertFalse(detector.getPostSlopOffset(Offset(3f, 0f), touchSlop = 5f).isSpecified)
        // Total (6, 8) has length 10: the slop part is (3, 4), the overflow (3, 4).
        assertEquals(Offset(3f, 4f), detector.getPostSlopOffset(Offset(3f, 8f), touchSlop = 5f))
        // reset clears the collected (6, 8), so (0, 4) alone, length 4, stays under the slop.
        detector.reset()
        assertFalse(detector.getPostSlopOffset(Offset(0f, 4f), touchSlop = 5f).isSpecified)
    }

    @Test
    fun positionContainsEveryBitOfTheOther() {
        // A composite Position contains each of its parts but not the other way round, and Right
        // is not part of BottomLeft.
        assertTrue(Position.Top in Position.TopLeft)
        assertTrue(Position.Center in Position.Bottom)
        assertFalse(Position.TopLeft in Position.Top)
        assertFalse(Position.Right in Position.BottomLeft)
    }
}
