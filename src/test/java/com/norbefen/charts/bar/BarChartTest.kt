/*
 * Renders vertical bar charts at one pixel per dp and checks single pixel colours, label positions
 * read from the semantics tree, hover views after touch and mouse input, and the rects passed to
 * drawOnEachValue. Expected coordinates come from the value range, so value 4 reaches y 80 and -2
 * reaches y 200.
 */
package com.norbefen.charts.bar

import com.norbefen.charts.pixels
import com.norbefen.charts.setPixelContent
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.norbefen.charts.bar.animation.BarChartAnimations
import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.bar.view.BarChart
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** A 100 x 200 canvas; with the range -2..8 value 0 sits at y 160 and a unit is 20 px. */
class BarChartTest {

    @get:Rule
    val rule = createComposeRule()

    /**
     * Four bars share the 100 px width, 25 px each: red 4 and blue 2 at index 0, then red -2 and
     * blue 6 at index 1.
     */
    private val groupedAxis = valueAxis(grouped, -2.0, 8.0, category(1, Color.Red, 4.0, -2.0), category(2, Color.Blue, 2.0, 6.0))
    /**
     * Over 0..8 a unit is 25 px and zero is the bottom edge, so each 50 px stack is red from y 200
     * up with blue above it.
     */
    private val stackedAxis = valueAxis(stacked, 0.0, 8.0, category(1, Color.Red, 4.0, 2.0), category(2, Color.Blue, 2.0, 3.0))

    @Test
    fun groupedBarsGrowUpAndDownFromZeroWithLabels() {
        val xAxis = BarChartData.CategoryAxis(valueView = { Box(Modifier.size(10.dp).testTag("x$it")) })
        rule.setPixelContent {
            // The extra 10 px each way hold the value label column on the left and the category
            // labels below, leaving a 100 x 200 canvas.
            BarChart(Modifier.size(110.dp, 210.dp), BarChartData(xAxis, valueAxis(grouped, -2.0, 8.0,
                category(1, Color.Red, 4.0, -2.0), category(2, Color.Blue, 2.0, 6.0), labels = true)))
        }
        val map = rule.pixels()
        // The canvas starts right of the 10 px label column.
        assertEquals(Color.Red, map[10 + 12, 100])
        assertEquals(Color.Transparent, map[10 + 12, 70])
        assertEquals(Color.Blue, map[10 + 37, 140])
        assertEquals(Color.Red, map[10 + 62, 180])
        assertEquals(Color.Transparent, map[10 + 62, 150])
        assertEquals(Color.Blue, map[10 + 87, 50])
        // Labels are 10 px boxes centred on their value: zero at y 160 gives 155, and value 4 at y
        // 80 gives 75.
        assertEquals(155f, rule.onNodeWithTag("v0.0").fetchSemanticsNode().positionInRoot.y)
        assertEquals(75f, rule.onNodeWithTag("v4.0").fetchSemanticsNode().positionInRoot.y)
        // Category labels are centred on each 50 px group: 10 + 25 - 5 = 30 and 10 + 75 - 5 = 80.
        assertEquals(30f, rule.onNodeWithTag("x0").fetchSemanticsNode().positionInRoot.x)
        assertEquals(80f, rule.onNodeWithTag("x1").fetchSemanticsNode().positionInRoot.x)
        rule.onNodeWithTag("x2").assertDoesNotExist()
    }

    @Test
    fun columnTicksWithAxisOffset() {
        // Columns of 90 px from x 10 to 100 and 120 to 210; labels and grid lines at their centres.
        val xAxis = BarChartData.CategoryAxis(DpOffset(10.dp, 30.dp), { Box(Modifier.size(10.dp).testTag("x$it")) }, greenLines)
        rule.setPixelContent {
            BarChart(Modifier.size(240.dp, 180.dp), BarChartData(xAxis, valueAxis(BarChartData.Type.Grouped(20.dp, 0.dp),
                -2.0, 8.0, category(1, Color.Red, 4.0, 2.0), category(2, Color.Blue, 2.0, 4.0))))
        }
        val map = rule.pixels()
        // Labels are centred on the columns: 55 - 5 = 50 and 165 - 5 = 160.
        assertEquals(50f, rule.onNodeWithTag("x0").fetchSemanticsNode().positionInRoot.x)
        assertEquals(160f, rule.onNodeWithTag("x1").fetchSemanticsNode().positionInRoot.x)
        // The 2 px grid lines are centred at x 55 and 165, so pixels 54 and 164 are on them, while
        // 110 is in the gap between columns.
        assertEquals(Color.Green, map[54, 5])
        assertEquals(Color.Green, map[164, 5])
        assertEquals(Color.Transparent, map[110, 5])
    }

    @Test
    fun stackedBarsStartWhereThePreviousCategoryEnds() {
        rule.setPixelContent { BarChart(Modifier.size(100.dp, 200.dp), BarChartData(null, stackedAxis)) }
        val map = rule.pixels()
        // Index 0: red 4 spans 100..200 and blue 2 sits on it at 50..100; index 1: red 2 spans
        // 150..200 and blue 3 spans 75..150.
        assertEquals(Color.Red, map[25, 110])
        assertEquals(Color.Blue, map[25, 90])
        assertEquals(Color.Transparent, map[25, 40])
        assertEquals(Color.Red, map[75, 160])
        assertEquals(Color.Blue, map[75, 80])
        assertEquals(Color.Transparent, map[75, 70])
    }

    @Test
    fun pressAndMouseHoverShowTheBarView() {
        rule.setPixelContent { BarChart(Modifier.size(100.dp, 200.dp), BarChartData(null, groupedAxis), barHover = hover) }
        // The touch lands on red -2 at index 1 (x 50..75, y 160..200), so the view for tag 1,
        // index 1 appears.
        rule.onRoot().performTouchInput { down(Offset(62f, 180f)) }
        rule.onNodeWithTag("hover 1 1").assertIsDisplayed()
        // A press at (12, 20) is above red 4, which starts at y 80, so no bar is hit and the view
        // goes away.
        rule.onRoot().performTouchInput { up(); down(Offset(12f, 20f)); up() }
        rule.onNodeWithTag("hover 1 1").assertDoesNotExist()
        // The pointer rests on blue 6 (x 75..100, y 40..160), which is tag 2, index 1; leaving the
        // chart removes the view.
        rule.onRoot().performMouseInput { moveTo(Offset(85f, 60f)); moveTo(Offset(87f, 50f)) }
        rule.onNodeWithTag("hover 2 1").assertIsDisplayed()
        rule.onRoot().performMouseInput { exit() }
        rule.onNodeWithTag("hover 2 1").assertDoesNotExist()
    }

    @Test
    fun growthAtHalfGroupedAndStacked() {
        val animations = BarChartAnimations(BarChartAnimations.Growth(snap(), 0.5f))
        rule.setPixelContent {
            Row {
                BarChart(Modifier.size(100.dp, 200.dp), BarChartData(null, groupedAxis), animations = animations)
                BarChart(Modifier.size(100.dp, 200.dp), BarChartData(null, stackedAxis), animations = animations)
            }
        }
        val map = rule.pixels()
        // Grouped: red 4 spans y 120..160 instead of 80..160, red -2 spans 160..180.
        assertEquals(Color.Red, map[12, 130])
        assertEquals(Color.Transparent, map[12, 110])
        assertEquals(Color.Red, map[62, 170])
        assertEquals(Color.Transparent, map[62, 190])
        // Stacked: red 150..200, blue 125..150.
        assertEquals(Color.Red, map[100 + 25, 160])
        assertEquals(Color.Blue, map[100 + 25, 140])
        assertEquals(Color.Transparent, map[100 + 25, 120])
    }

    @Test
    fun drawOnEachValueGetsEveryBarWithItsRect() {
        val drawn = mutableMapOf<Pair<Int, Int>, Pair<Float, Boolean>>()
        rule.setPixelContent {
            BarChart(Modifier.size(100.dp, 200.dp), BarChartData(null, groupedAxis),
                drawOnEachValue = { tag, index, rect, isNegative -> drawn[tag to index] = rect.top to isNegative })
        }
        // Read once the frame is idle: red -2 reports the zero line, 160, as its top and is
        // negative, while positive bars report their value's y, such as 40 for 6.
        rule.runOnIdle {
            assertEquals(mapOf((1 to 0) to (80f to false), (1 to 1) to (160f to true), (2 to 0) to (120f to false), (2 to 1) to (40f to false)), drawn)
        }
    }
}
