/*
 * Renders GridChartCanvas, AxisColumn and AxisRow at pixel scale and checks where grid lines,
 * dividers and label composables land. The expected coordinates treat 1 dp as 1 px, so a 100 dp
 * canvas covers pixels 0 to 99. Each case pairs a static call with a zoomed call that also takes a
 * scale, an offset and a pan. The worked sums in the comments trace each value to its pixel. Every
 * axis range here is 0 to 10.
 */
package com.norbefen.charts.common

import com.norbefen.charts.pixels
import com.norbefen.charts.setPixelContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.common.model.GridChartData
import com.norbefen.charts.common.view.AxisColumn
import com.norbefen.charts.common.view.AxisRow
import com.norbefen.charts.common.view.GridChartCanvas
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class GridAndAxesTest {

    @get:Rule
    val rule = createComposeRule()

    /**
     * Implements both XAxis and YAxis, so one fixture can fill any axis slot. Its grid lines are 2
     * dp in the given colour.
     */
    private class Axis(
        color: Color,
        override val dividerCustomization: GridChartData.LineCustomization?,
        override val offset: DpOffset = DpOffset(0.dp, 0.dp),
    ) : GridChartData.Axis.XAxis, GridChartData.Axis.YAxis {
        override val gridLines = GridChartData.GridLines(GridChartData.LineCustomization(SolidColor(color), 2.dp))
    }

    /**
     * Green and 4 dp wide, and no grid uses green, so any green pixel belongs to a divider.
     */
    private val divider = GridChartData.LineCustomization(SolidColor(Color.Green), 4.dp)
    private fun values(vararg v: Double) = v.map { ChartValueCoordinate(it) }
    private val zero = ChartValueCoordinate(0.0)
    private val ten = ChartValueCoordinate(10.0)

    /**
     * Looks up the colour at (x, y) in rule.pixels().
     */
    private fun pixel(x: Int, y: Int) = rule.pixels()[x, y]

    @Test
    fun staticGridDrawsLinesAtValuePixelsAndDividers() {
        rule.setPixelContent {
            // The first axis draws 7.5 of 0..10 as a red horizontal line at y = 100 - 75 = 25. The
            // third axis draws 2.5 as a blue vertical line at x = 25. Both carry the green
            // divider, which shows on the left edge and on the bottom row.
            GridChartCanvas(
                Modifier.size(100.dp), Axis(Color.Red, divider), null, Axis(Color.Blue, divider),
                zero, ten, zero, ten, zero, ten,
                values(7.5), emptyList(), values(2.5), content = {},
            )
        }
        assertEquals(Color.Red, pixel(60, 25))
        assertEquals(Color.Blue, pixel(25, 60))
        assertEquals(Color.Green, pixel(0, 60))
        assertEquals(Color.Green, pixel(60, 99))
        // (60, 60) lies away from every line and divider, so nothing is painted there.
        assertEquals(Color.Transparent, pixel(60, 60))
    }

    @Test
    fun zoomedGridMovesLinesButNotDividers() {
        rule.setPixelContent {
            GridChartCanvas(
                Modifier.size(100.dp), null, Axis(Color.Red, divider, DpOffset(10.dp, 10.dp)), Axis(Color.Blue, null),
                Offset(10f, 10f), 2f, Offset(0f, 5f),
                zero, ten, zero, ten, zero, ten,
                emptyList(), values(7.5), values(2.5), content = {},
            )
        }
        // y = 100 - (10 + 0.75 * 80) = 30, on screen (30 - 5) * 2 = 50; x = (10 + 20) * 2 = 60.
        assertEquals(Color.Red, pixel(30, 50))
        // The blue line for 2.5 is the vertical one at x 60 from the worked sum; y 80 is clear of
        // the red line.
        assertEquals(Color.Blue, pixel(60, 80))
        // The red axis's divider stays at the right edge, x 99, despite the scale of 2 and the
        // pan.
        assertEquals(Color.Green, pixel(99, 20))
        // The red line is gone from where it would sit without scale and pan, at y 30.
        assertEquals(Color.Transparent, pixel(30, 30))
    }

    /**
     * Three boxes, each 10 dp high and 10, 15 and 20 dp wide, tagged with the prefix plus the
     * index. The different widths show how labels are aligned inside the column.
     */
    @Composable
    private fun Labels(prefix: String) = repeat(3) { Box(Modifier.size((10 + 5 * it).dp, 10.dp).testTag("$prefix$it")) }

    private fun top(tag: String) = rule.onNodeWithTag(tag).fetchSemanticsNode().positionInRoot.y
    private fun left(tag: String) = rule.onNodeWithTag(tag).fetchSemanticsNode().positionInRoot.x

    @Test
    fun axisColumnsPlaceLabelsAtValuePixels() {
        rule.setPixelContent {
            Box {
                AxisColumn(Modifier.height(100.dp), true, values(2.5, 5.0, 12.0), zero, ten, true) { Labels("s") }
                AxisColumn(Modifier.height(100.dp), 2f, 10f, Offset.Zero, false, values(7.5, 5.0, 2.0), zero, ten) { Labels("z") }
            }
        }
        // Values 2.5 and 5.0 land at y 75 and 50, and the 10 px labels centre on them, giving tops
        // 70 and 45. 12 is outside 0..10, so its label is not shown.
        assertEquals(70f, top("s0"))
        assertEquals(45f, top("s1"))
        // The labels, 10 and 15 wide, sit at x 10 and x 5, so their right edges meet at x 20.
        assertEquals(10f, left("s0"))
        assertEquals(5f, left("s1"))
        rule.onNodeWithTag("s2").assertIsNotDisplayed()
        // Zoomed: 2 * (100 - 0.75 * 100 - 10) - 5 = 25.
        assertEquals(25f, top("z0"))
        assertEquals(75f, top("z1"))
        // In the zoomed column the first label starts at x 0. Value 2 would land at 2 * (100 - 20
        // - 10) - 5 = 135, below the 100 px column, so z2 is not shown.
        assertEquals(0f, left("z0"))
        rule.onNodeWithTag("z2").assertIsNotDisplayed()
    }

    @Test
    fun axisRowsPlaceLabelsAtValuePixels() {
        rule.setPixelContent {
            Box {
                AxisRow(Modifier.size(100.dp, 10.dp), values(2.5, 10.0, -1.0), zero, ten, true) { Labels("s") }
                AxisRow(Modifier.size(100.dp, 10.dp), 2f, 10f, Offset(20f, 0f), values(2.5, 5.0, 7.5), zero, ten) { Labels("z") }
            }
        }
        // Positions count from the right edge. Value 2.5 sits at 100 - 25 = 75, so its 10 px label
        // starts at 70. Value 10.0 sits at 0, so its 15 px label centres at -7.5 and lands at -7.
        // Value -1 is out of range and not shown.
        assertEquals(70f, left("s0"))
        assertEquals(-7f, left("s1"))
        rule.onNodeWithTag("s2").assertIsNotDisplayed()
        // Zoomed: 2 * (20 + 0.25 * 80 - 10) - 5 = 55.
        assertEquals(55f, left("z0"))
        // z1 is 2 * (20 + 0.5 * 80 - 10) - 7.5 = 92.5, placed at 93. z2 would start at 2 * 70 - 10
        // = 130, past the 100 px row.
        assertEquals(93f, left("z1"))
        rule.onNodeWithTag("z2").assertIsNotDisplayed()
    }
}
