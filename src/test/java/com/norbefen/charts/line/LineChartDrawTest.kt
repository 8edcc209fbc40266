/*
 * Draws LineChart into pixel maps and checks colours, label positions, animation states, and what
 * drawOnChart and drawOnEachPoint receive. The top-level helpers build the fixtures, and
 * LineChartInteractionTest in the same package uses them too. line makes a 4 dp line with an
 * optional fill. lineData puts left lines, right lines and fixed axis values into LineChartData
 * with gray grids, black dividers and optional tagged labels. The expected pixels are worked out
 * on a 200 x 100 canvas, shifted by 10 px wherever labels take room.
 */
package com.norbefen.charts.line

import com.norbefen.charts.pixels
import com.norbefen.charts.setPixelContent
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import com.norbefen.charts.common.model.ChartValue
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.common.model.GridChartData
import com.norbefen.charts.line.animation.LineChartAnimations
import com.norbefen.charts.line.graphics.LineChartDrawHelper
import com.norbefen.charts.line.model.LineChartData
import com.norbefen.charts.line.model.LineChartData.Line.PointsOrder
import com.norbefen.charts.line.view.LineChart
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** Line fixtures: left red (0, 0)..(10, 10) and right blue (0, 100)..(10, 0) on a 200 x 100 canvas. */
internal fun values(vararg v: Double) = GridChartData.AxisValue { _, _ -> v.map { ChartValueCoordinate(it) } }

/**
 * The order defaults to PointsOrder.Ordered.X. When fill is given, it becomes a solid
 * FillCustomization.
 */
internal fun line(tag: Int, color: Color, vararg points: Pair<Double, Double>, order: PointsOrder = PointsOrder.Ordered.X, fill: Color? = null) =
    LineChartData.Line(
        points.map { ChartValue(it.first, it.second) }, order, tag,
        GridChartData.LineCustomization(SolidColor(color), 4.dp),
        fill?.let { LineChartData.Line.FillCustomization(SolidColor(it)) },
    )

/**
 * The left axis gets values 0, 5 and 10 with a grid and a divider. The right axis gets only 100,
 * with neither. The bottom axis gets 2.5 with a grid and a divider. When labels is true, the left
 * and bottom axes show 10 dp boxes tagged "label <value>".
 */
internal fun lineData(left: List<LineChartData.Line>, right: List<LineChartData.Line> = emptyList(), labels: Boolean = false): LineChartData {
    val grid = GridChartData.GridLines(GridChartData.LineCustomization(SolidColor(Color.Gray), 2.dp))
    val divider = GridChartData.LineCustomization(SolidColor(Color.Black), 2.dp)
    val label: (@Composable (ChartValueCoordinate) -> Unit)? =
        if (labels) { value -> Box(Modifier.size(10.dp).testTag("label ${value.value}")) } else null
    return LineChartData(
        leftAxis = LineChartData.YAxis(left, values(0.0, 5.0, 10.0), gridLines = grid, dividerCustomization = divider, valueView = label),
        rightAxis = LineChartData.YAxis(right, values(100.0)),
        bottomAxis = LineChartData.XAxis(values(2.5), gridLines = grid, dividerCustomization = divider, valueView = label),
    )
}

/**
 * Red from (0, 0) to (10, 10) with a green fill. On a 200 x 100 canvas its ends are at pixels (0,
 * 100) and (200, 0).
 */
internal val leftRed = line(1, Color.Red, 0.0 to 0.0, 10.0 to 10.0, fill = Color.Green)
/**
 * Blue from (0, 100) to (10, 0) on the right axis. It uses the same pixel corners, crossed the
 * other way.
 */
internal val rightBlue = line(2, Color.Blue, 0.0 to 100.0, 10.0 to 0.0)

class LineChartDrawTest {

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun linesFillGridDividersLabelsAndBackground() {
        rule.setPixelContent {
            LineChart(Modifier.size(210.dp, 110.dp), lineData(listOf(leftRed), listOf(rightBlue), labels = true), background = SolidColor(Color.Yellow))
        }
        val map = rule.pixels()
        // The canvas starts right of the 10 px label column.
        assertEquals(Color.Red, map[10 + 50, 73])
        // Red at canvas x 50 is value 2.5, so y = 100 - 25 = 75, and the 4 px stroke covers row
        // 73. Blue on its 0..100 axis is at 75, which is y 25.
        assertEquals(Color.Blue, map[10 + 50, 25])
        // At x 150 red is at y 25. Row 80 is below the line and shows the green fill, and row 10
        // above it shows the yellow background.
        assertEquals(Color.Green, map[10 + 150, 80])
        assertEquals(Color.Yellow, map[10 + 150, 10])
        // The gray grid lines are the left axis value 5 at y 50 and the bottom axis value 2.5 at
        // canvas x 50. Black is the left divider at canvas x 0.
        assertEquals(Color.Gray, map[10 + 20, 50])
        assertEquals(Color.Gray, map[10 + 50, 5])
        assertEquals(Color.Black, map[10, 40])
        // Label 5.0 centres on y 50, so its top is 45. Label 2.5 centres on canvas x 50, which is
        // root x 60, so it starts at 55. It sits in the row below the 100 px canvas.
        assertEquals(45f, rule.onNodeWithTag("label 5.0").fetchSemanticsNode().positionInRoot.y)
        assertEquals(Offset(55f, 100f), rule.onNodeWithTag("label 2.5").fetchSemanticsNode().positionInRoot)
    }

    @Test
    fun revealAndGrowthAtHalf() {
        // snap() has no duration, so each chart is drawn at once in the state given by 0.5.
        val reveal = LineChartAnimations(reveal = LineChartAnimations.Reveal(snap(), 0.5f))
        val growth = LineChartAnimations(growth = LineChartAnimations.Growth(snap(), 0.5f))
        val red = line(1, Color.Red, 0.0 to 0.0, 10.0 to 10.0)
        rule.setPixelContent {
            Row {
                LineChart(Modifier.size(200.dp, 100.dp), lineData(listOf(red)), animations = reveal)
                LineChart(Modifier.size(200.dp, 100.dp), lineData(listOf(red)), animations = growth)
            }
        }
        val map = rule.pixels()
        // At half reveal the left half of the red line, at (50, 75), is drawn, and the right half,
        // at (150, 25), is not.
        assertEquals(Color.Red, map[50, 75])
        assertEquals(Color.Transparent, map[150, 25])
        // Growth raises (10, 10) only to y 50: at x 150 the line is at 62.5 instead of 25.
        assertEquals(Color.Red, map[200 + 150, 62])
        assertEquals(Color.Transparent, map[200 + 150, 25])
    }

    @Test
    fun drawOnChartGetsTheHelperAndDrawOnEachPointEveryPoint() {
        // Set inside the draw callbacks and read in runOnIdle, after drawing has happened.
        var helper: LineChartDrawHelper? = null
        val points = mutableMapOf<Pair<Int, Int>, Offset>()
        rule.setPixelContent {
            LineChart(
                Modifier.size(200.dp, 100.dp), lineData(listOf(leftRed), listOf(rightBlue)),
                drawOnChart = { helper = it },
                drawOnEachPoint = { _, tag, index, point, _ -> points[tag to index] = point },
            )
        }
        rule.runOnIdle {
            // Each viewport is a (start, end) pair that spans its axis's data. x and left are
            // 0..10 from the red line, and right is 0..100 from the blue one.
            assertEquals(LineChartDrawHelper(ChartValue(0.0, 10.0), ChartValue(0.0, 10.0), ChartValue(0.0, 100.0)), helper)
            assertEquals(
                mapOf((1 to 0) to Offset(0f, 100f), (1 to 1) to Offset(200f, 0f), (2 to 0) to Offset(0f, 0f), (2 to 1) to Offset(200f, 100f)),
                points,
            )
        }
    }

    @Test
    fun axisExtremes() {
        val helpers = mutableMapOf<Int, LineChartDrawHelper>()
        rule.setPixelContent {
            Column {
                // Four charts: no lines; one point; three points marked as ordered by x although
                // the last x is not the largest; and the same three points unordered.
                listOf(
                    emptyList(),
                    listOf(line(1, Color.Red, 3.0 to 5.0)),
                    listOf(line(1, Color.Red, 1.0 to 0.0, 5.0 to 2.0, 3.0 to 1.0)),
                    listOf(line(1, Color.Red, 1.0 to 0.0, 5.0 to 2.0, 3.0 to 1.0, order = PointsOrder.Unordered)),
                ).forEachIndexed { index, lines ->
                    LineChart(Modifier.size(100.dp, 50.dp), lineData(lines), drawOnChart = { helpers[index] = it })
                }
            }
        }
        rule.runOnIdle {
            // With no data, both axes fall back to 0..1.
            assertEquals(ChartValue(0.0, 1.0), helpers[0]!!.xAxisViewport)
            assertEquals(ChartValue(0.0, 1.0), helpers[0]!!.leftAxisViewport)
            // A single point gives a range of zero width, which is widened by 1: x becomes 3..4
            // and y becomes 5..6.
            assertEquals(ChartValue(3.0, 4.0), helpers[1]!!.xAxisViewport)
            assertEquals(ChartValue(5.0, 6.0), helpers[1]!!.leftAxisViewport)
            // Ordered by x: the ends are trusted, so the largest x is the last point's.
            assertEquals(ChartValue(1.0, 3.0), helpers[2]!!.xAxisViewport)
            // y is taken from all the points even when the line is ordered, so it spans 0..2.
            assertEquals(ChartValue(0.0, 2.0), helpers[2]!!.leftAxisViewport)
            // Unordered points are all scanned, so x reaches 5.
            assertEquals(ChartValue(1.0, 5.0), helpers[3]!!.xAxisViewport)
        }
    }
}
