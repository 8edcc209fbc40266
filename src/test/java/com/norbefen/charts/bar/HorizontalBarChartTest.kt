/*
 * Holds shared bar chart fixtures and tests horizontal bar charts drawn at one pixel per dp.
 * Values run along x and categories stack down as rows. The tests check pixel colours, label
 * positions, mirroring when the value axis is on the right, stacking, hover views and half growth.
 * The fixtures are also used by the vertical chart and search tests in this package.
 */
package com.norbefen.charts.bar

import com.norbefen.charts.pixels
import com.norbefen.charts.setPixelContent
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.norbefen.charts.bar.animation.HorizontalBarChartAnimations
import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.bar.model.HorizontalBarChartData
import com.norbefen.charts.bar.view.HorizontalBarChart
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.common.model.GridChartData
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** Bar chart fixtures: a 200 x 100 canvas, 20 px per value unit when the range is -2..8. */
internal fun category(tag: Int, color: Color, vararg values: Double) = BarChartData.Category(
    values.map { ChartValueCoordinate(it) }, tag, BarChartData.BarCustomization(SolidColor(color)),
)

/**
 * The hover view is a 4 px box tagged with the bar's tag and index; vertical charts place it at
 * the bar's left x with y 0, horizontal charts at its top y with x 0.
 */
internal val hover = BarChartData.BarHover(
    view = { tag, index -> Box(Modifier.size(4.dp).testTag("hover $tag $index")) },
    getViewOffset = { _, _, _, offset -> IntOffset(offset.topLeft.x.value.toInt(), 0) },
    getViewOffsetHorizontal = { _, _, _, offset -> IntOffset(0, offset.topLeft.y.value.toInt()) },
)

/**
 * Ticks are always 0 and 4, whatever the lambda receives; with labels set, each tick gets a 10 px
 * box tagged with its value, such as v4.0.
 */
internal fun valueAxis(type: BarChartData.Type, min: Double, max: Double, vararg categories: BarChartData.Category, labels: Boolean = false) =
    BarChartData.ValueAxis(
        type, categories.toList(), { _, _ -> listOf(0.0, 4.0).map { ChartValueCoordinate(it) } }, min, max,
        valueView = if (labels) { value -> Box(Modifier.size(10.dp).testTag("v${value.value}")) } else null,
    )

internal val greenLines = GridChartData.GridLines(GridChartData.LineCustomization(SolidColor(Color.Green), 2.dp))

internal val grouped = BarChartData.Type.Grouped(0.dp, 0.dp)
internal val stacked = BarChartData.Type.Stacked(0.dp)

class HorizontalBarChartTest {

    @get:Rule
    val rule = createComposeRule()

    // Four 25 px rows run down the 100 px height: red 4, blue 2, red -2, blue 6.
    private val groupedAxis = valueAxis(grouped, -2.0, 8.0, category(1, Color.Red, 4.0, -2.0), category(2, Color.Blue, 2.0, 6.0))

    @Test
    fun groupedBarsWithNegativeValueOnLeftAxisAndLabels() {
        val yAxis = BarChartData.CategoryAxis(valueView = { Box(Modifier.size(10.dp).testTag("y$it")) })
        rule.setPixelContent {
            // The 10 px label column on the left and the value labels below leave a 200 x 100
            // canvas starting at x 10.
            HorizontalBarChart(Modifier.size(210.dp, 110.dp), HorizontalBarChartData(yAxis, valueAxis(grouped, -2.0, 8.0,
                category(1, Color.Red, 4.0, -2.0), category(2, Color.Blue, 2.0, 6.0), labels = true)))
        }
        val map = rule.pixels()
        // The canvas starts right of the 10 px label column; value 0 sits at canvas x 40.
        assertEquals(Color.Red, map[10 + 100, 12])
        assertEquals(Color.Transparent, map[10 + 125, 12])
        assertEquals(Color.Blue, map[10 + 70, 37])
        assertEquals(Color.Red, map[10 + 20, 62])
        assertEquals(Color.Transparent, map[10 + 50, 62])
        assertEquals(Color.Blue, map[10 + 150, 87])
        // Category labels are centred on the 50 px groups: 25 - 5 and 75 - 5.
        assertEquals(20f, rule.onNodeWithTag("y0").fetchSemanticsNode().positionInRoot.y)
        assertEquals(70f, rule.onNodeWithTag("y1").fetchSemanticsNode().positionInRoot.y)
        rule.onNodeWithTag("y2").assertDoesNotExist()
        // Value labels are centred on their x: zero at root 50 gives 45, and value 4 at root 130
        // gives 125.
        assertEquals(45f, rule.onNodeWithTag("v0.0").fetchSemanticsNode().positionInRoot.x)
        assertEquals(125f, rule.onNodeWithTag("v4.0").fetchSemanticsNode().positionInRoot.x)
    }

    @Test
    fun groupedBarsOnRightAxisGrowLeft() {
        rule.setPixelContent { HorizontalBarChart(Modifier.size(200.dp, 100.dp), HorizontalBarChartData(null, groupedAxis, isLeftYAxis = false)) }
        val map = rule.pixels()
        // Value 0 sits at x 160.
        assertEquals(Color.Red, map[100, 12])
        assertEquals(Color.Transparent, map[30, 12])
        assertEquals(Color.Red, map[180, 62])
        assertEquals(Color.Transparent, map[150, 62])
    }

    @Test
    fun rowTicksWithAxisOffsetAndBottomGridLinesOnRightAxis() {
        // Rows of 50 px from y 10 to 60 and 80 to 130; labels and grid lines at their centres.
        val yAxis = BarChartData.CategoryAxis(DpOffset(10.dp, 30.dp), { Box(Modifier.size(10.dp).testTag("y$it")) }, greenLines)
        // The range -6..12 is 18 units over 240 px, about 13.3 px each; grid lines fall at the
        // ticks -6, 0 and 4.
        val valueAxis = BarChartData.ValueAxis(grouped, listOf(category(1, Color.Red, 1.0)),
            { _, _ -> listOf(-6.0, 0.0, 4.0).map { ChartValueCoordinate(it) } }, -6.0, 12.0, gridLines = greenLines)
        rule.setPixelContent {
            androidx.compose.foundation.layout.Column {
                HorizontalBarChart(Modifier.size(240.dp, 160.dp), HorizontalBarChartData(yAxis, valueAxis(BarChartData.Type.Grouped(20.dp, 0.dp),
                    -2.0, 8.0, category(1, Color.Red, 4.0, 2.0), category(2, Color.Blue, 2.0, 4.0))))
                // This chart starts at y 160, so y 210 runs through the middle of its row.
                HorizontalBarChart(Modifier.size(240.dp, 100.dp), HorizontalBarChartData(null, valueAxis, isLeftYAxis = false))
            }
        }
        val map = rule.pixels()
        assertEquals(30f, rule.onNodeWithTag("y0").fetchSemanticsNode().positionInRoot.y)
        assertEquals(100f, rule.onNodeWithTag("y1").fetchSemanticsNode().positionInRoot.y)
        // The 2 px grid lines are centred at y 35 and 105, the row centres; y 70 falls in the 20
        // px gap between rows.
        assertEquals(Color.Green, map[230, 34])
        assertEquals(Color.Green, map[230, 104])
        assertEquals(Color.Transparent, map[230, 70])
        // Mirrored: value 4 at x 107, not at 133.
        assertEquals(Color.Green, map[106, 210])
        assertEquals(Color.Transparent, map[133, 210])
        // Zero sits at 240 - 80 = 160, so red 1 spans about 147..160.
        assertEquals(Color.Red, map[150, 210])
    }

    @Test
    fun stackedBarsStartWhereThePreviousCategoryEnds() {
        rule.setPixelContent {
            HorizontalBarChart(Modifier.size(200.dp, 100.dp), HorizontalBarChartData(null,
                valueAxis(stacked, 0.0, 8.0, category(1, Color.Red, 4.0, 2.0), category(2, Color.Blue, 2.0, 3.0))))
        }
        val map = rule.pixels()
        // Over 0..8 a unit is 25 px from x 0; row 0 is red 0..100 then blue 100..150, and row 1 is
        // red 0..50 then blue 50..125.
        assertEquals(Color.Red, map[90, 25])
        assertEquals(Color.Blue, map[110, 25])
        assertEquals(Color.Transparent, map[160, 25])
        assertEquals(Color.Red, map[40, 75])
        assertEquals(Color.Blue, map[120, 75])
        assertEquals(Color.Transparent, map[130, 75])
    }

    @Test
    fun pressAndMouseHoverShowTheBarView() {
        rule.setPixelContent { HorizontalBarChart(Modifier.size(200.dp, 100.dp), HorizontalBarChartData(null, groupedAxis), barHover = hover) }
        // The point (150, 87) is on blue 6, canvas x 40..160 in the last row, so the view is for
        // tag 2, index 1.
        rule.onRoot().performTouchInput { down(Offset(150f, 87f)) }
        rule.onNodeWithTag("hover 2 1").assertIsDisplayed()
        // x 190 is right of red 4, which ends at 120, so the press hits nothing and hides the
        // view.
        rule.onRoot().performTouchInput { up(); down(Offset(190f, 12f)); up() }
        rule.onNodeWithTag("hover 2 1").assertDoesNotExist()
        rule.onRoot().performMouseInput { moveTo(Offset(90f, 12f)); moveTo(Offset(100f, 12f)) }
        rule.onNodeWithTag("hover 1 0").assertIsDisplayed()
        rule.onRoot().performMouseInput { exit() }
        rule.onNodeWithTag("hover 1 0").assertDoesNotExist()
    }

    @Test
    fun growthAtHalfAndDrawOnEachValue() {
        // The assertions expect each bar at half its length from zero under this growth value.
        val animations = HorizontalBarChartAnimations(HorizontalBarChartAnimations.Growth(snap(), 0.5f))
        val drawn = mutableSetOf<Pair<Int, Int>>()
        rule.setPixelContent {
            androidx.compose.foundation.layout.Column {
                HorizontalBarChart(Modifier.size(200.dp, 100.dp), HorizontalBarChartData(null, groupedAxis), animations = animations,
                    drawOnEachValue = { tag, index, _, _ -> drawn += tag to index })
                HorizontalBarChart(Modifier.size(200.dp, 100.dp), HorizontalBarChartData(null,
                    valueAxis(stacked, 0.0, 8.0, category(1, Color.Red, 4.0), category(2, Color.Blue, 2.0))), animations = animations)
            }
        }
        val map = rule.pixels()
        // Grouped: red 4 spans 40..80 instead of 40..120, red -2 spans 20..40.
        assertEquals(Color.Red, map[70, 12])
        assertEquals(Color.Transparent, map[90, 12])
        assertEquals(Color.Red, map[30, 62])
        assertEquals(Color.Transparent, map[10, 62])
        // Stacked: red 0..50, blue 50..75.
        assertEquals(Color.Red, map[40, 150])
        assertEquals(Color.Blue, map[60, 150])
        assertEquals(Color.Transparent, map[80, 150])
        // The grouped chart's four bars are all reported to drawOnEachValue, collected once the
        // frame is idle.
        rule.runOnIdle { assertEquals(setOf(1 to 0, 1 to 1, 2 to 0, 2 to 1), drawn) }
    }
}
