/*
 * Drives LineChart with wheel, touch and long-press input and checks the zoom and pan viewports,
 * point views and point drags. setChart composes the shared data: red points at pixels (0, 100),
 * (100, 50) and (200, 0), and blue right-axis points at (0, 0), (100, 80) and (200, 100). It also
 * records the draw helper and the red point pixels as they are drawn. Hit tests use inRange, a 10
 * px radius. Viewports are read through runOnIdle, so the input has settled before they are
 * checked.
 */
package com.norbefen.charts.line

import com.norbefen.charts.pixels
import com.norbefen.charts.setPixelContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.pinch
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.norbefen.charts.common.model.ChartValue
import com.norbefen.charts.common.model.Zoom
import com.norbefen.charts.line.graphics.LineChartDrawHelper
import com.norbefen.charts.line.model.LineChartData
import com.norbefen.charts.line.model.LineChartData.Line.PointsOrder
import com.norbefen.charts.line.view.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** A 200 x 100 canvas with points at pixels (0, 100), (100, 50), (200, 0) on the left axis. */
class LineChartInteractionTest {

    @get:Rule
    val rule = createComposeRule()

    private var helper: LineChartDrawHelper? = null
    private val points = mutableMapOf<Int, Offset>()
    private val dragged = mutableListOf<Triple<Int, Int, ChartValue>>()
    /**
     * A touch counts as on a point when its straight-line distance to the point's pixel is under
     * 10 px.
     */
    private val inRange: (Density, Offset, Offset) -> Boolean = { _, point, touch -> (point - touch).getDistance() < 10f }

    private val data = lineData(
        listOf(line(1, Color.Red, 0.0 to 0.0, 5.0 to 5.0, 10.0 to 10.0)),
        listOf(line(2, Color.Blue, 0.0 to 100.0, 5.0 to 20.0, 10.0 to 0.0)),
    )

    private fun setChart(
        zoom: Zoom? = null,
        pointClick: LineChartData.PointClick? = null,
        pointDrag: LineChartData.PointDrag? = null,
        pointDragAfterLongPress: LineChartData.PointDrag? = null,
        data: LineChartData = this.data,
        size: Modifier = Modifier.size(200.dp, 100.dp),
    ) = rule.setPixelContent {
        LineChart(
            size, data, zoom = zoom, pointClick = pointClick, pointDrag = pointDrag,
            pointDragAfterLongPress = pointDragAfterLongPress, drawOnChart = { helper = it },
            drawOnEachPoint = { _, tag, index, point, _ -> if (tag == 1) points[index] = point },
        )
    }

    private fun xViewport() = rule.runOnIdle { helper!!.xAxisViewport }
    private fun leftViewport() = rule.runOnIdle { helper!!.leftAxisViewport }

    /**
     * Records every drag callback in order. The tests read the last entry to get the final value.
     */
    private val drag = LineChartData.PointDrag(inRange) { tag, index, value -> dragged += Triple(tag, index, value) }

    @Test
    fun wheelZoomsAndDragPansWithinTheData() {
        // Labels take a 10 px column on the left and a 10 px row below the canvas.
        val labelled = lineData(listOf(line(1, Color.Red, 0.0 to 0.0, 5.0 to 5.0, 10.0 to 10.0)), labels = true)
        // The canvas is 200 x 100 inside a 210 x 110 chart. One wheel step with scrollJump 1 is
        // expected to double the scale.
        setChart(zoom = Zoom(scrollJump = 1f, max = 4f), data = labelled, size = Modifier.size(210.dp, 110.dp))
        // Before zooming, label 2.5 centres on canvas x 50, which is root x 60, so it starts at
        // 55.
        assertEquals(55f, rule.onNodeWithTag("label 2.5").fetchSemanticsNode().positionInRoot.x)
        // (110, 50) is canvas pixel (100, 50), which is value (5, 5), the centre.
        rule.onRoot().performMouseInput { moveTo(Offset(110f, 50f)); scroll(-1f) }
        // The span halves from 10 to 5 around the pointer's value of 5, on both axes.
        assertEquals(ChartValue(2.5, 7.5), xViewport())
        assertEquals(ChartValue(2.5, 7.5), leftViewport())
        // At scale 2, x = (value - 2.5) / 5 * 200 and y = (7.5 - value) / 5 * 100. So (0, 0) maps
        // to (-100, 150) and (10, 10) maps to (300, -50).
        rule.runOnIdle { assertEquals(listOf(Offset(-100f, 150f), Offset(100f, 50f), Offset(300f, -50f)), listOf(points[0], points[1], points[2])) }
        // Value 2.5 is now the canvas left edge, so its label starts at 10 - 5 = 5.
        assertEquals(5f, rule.onNodeWithTag("label 2.5").fetchSemanticsNode().positionInRoot.x)
        // Moving the finger 80 px left pans toward larger values.
        rule.onRoot().performTouchInput { down(Offset(110f, 50f)); moveBy(Offset(-60f, 0f)); moveBy(Offset(-20f, 0f)); up() }
        assertTrue(xViewport().x.value > 2.5)
        // Panning keeps the span at 5.
        assertEquals(5.0, xViewport().y.value - xViewport().x.value, 1e-3)
        // Pulling 600 px left would go past the data, so the viewport is expected to stop at
        // 5..10.
        rule.onRoot().performTouchInput { down(Offset(110f, 50f)); moveBy(Offset(-100f, 0f)); moveBy(Offset(-400f, 0f)); up() }
        assertEquals(ChartValue(5.0, 10.0), xViewport())
    }

    @Test
    fun pinchZoomsAlongItsOrientation() {
        setChart(zoom = Zoom(scrollJump = 1f, max = 4f))
        // Both fingers move along y 50 only, and the span grows from 20 to 120 px. The x span
        // shrinks, while the left axis keeps 0..10.
        rule.onRoot().performTouchInput { pinch(Offset(90f, 50f), Offset(40f, 50f), Offset(110f, 50f), Offset(160f, 50f)) }
        val x = xViewport()
        assertTrue(x.y.value - x.x.value < 5.0)
        assertEquals(ChartValue(0.0, 10.0), leftViewport())
    }

    @Test
    fun withoutZoomNothingZoomsOrPans() {
        // pointDrag is set, but (150, 20) is more than 10 px from every point. With no zoom, the
        // wheel and the drag leave the viewport at 0..10.
        setChart(pointDrag = drag)
        rule.onRoot().performMouseInput { moveTo(Offset(150f, 20f)); scroll(-1f) }
        rule.onRoot().performTouchInput { down(Offset(150f, 20f)); moveBy(Offset(-60f, 0f)); up() }
        assertEquals(ChartValue(0.0, 10.0), xViewport())
        assertTrue(dragged.isEmpty())
    }

    @Test
    fun tapOnAPointShowsItsViewAndTapAwayHidesIt() {
        // getViewOffset places each view at its point's pixel, truncated to Int, so positions can
        // be compared exactly.
        setChart(pointClick = LineChartData.PointClick(
            isPointInRange = inRange,
            view = { tag, index -> Box(Modifier.size(4.dp).testTag("point $tag $index")) },
            getViewOffset = { _, _, _, pixel -> IntOffset(pixel.offset.x.toInt(), pixel.offset.y.toInt()) },
        ))
        // (102, 52) is about 2.8 px from red point 1 at (100, 50).
        rule.onRoot().performTouchInput { click(Offset(102f, 52f)) }
        assertEquals(Offset(100f, 50f), rule.onNodeWithTag("point 1 1").fetchSemanticsNode().positionInRoot)
        // (150, 90) is near no point, so the view that was shown goes away.
        rule.onRoot().performTouchInput { click(Offset(150f, 90f)) }
        rule.onNodeWithTag("point 1 1").assertDoesNotExist()
        // (99, 79) is near blue point 1 at (100, 80), which is value 20 on the 0..100 right axis.
        rule.onRoot().performTouchInput { click(Offset(99f, 79f)) }
        assertEquals(Offset(100f, 80f), rule.onNodeWithTag("point 2 1").fetchSemanticsNode().positionInRoot)
    }

    @Test
    fun dragFromAPointReportsTheValueUnderThePointerAndElsewherePans() {
        setChart(zoom = Zoom(scrollJump = 1f, max = 4f), pointDrag = drag)
        // The drag starts on red point 1. The final pixel (150, 25) maps to 150 / 200 * 10 = 7.5
        // and (100 - 25) / 100 * 10 = 7.5.
        rule.onRoot().performTouchInput { down(Offset(100f, 50f)); moveBy(Offset(30f, -10f)); moveTo(Offset(150f, 25f)); up() }
        assertEquals(Triple(1, 1, ChartValue(7.5, 7.5)), dragged.last())
        rule.onRoot().performMouseInput { moveTo(Offset(100f, 50f)); scroll(-1f) }
        dragged.clear()
        // No point is hit at (150, 90), so this drag pans the zoomed view instead: the x viewport
        // start moves past 2.5 and nothing is dragged.
        rule.onRoot().performTouchInput { down(Offset(150f, 90f)); moveBy(Offset(-40f, 0f)); moveBy(Offset(-20f, 0f)); up() }
        assertTrue(dragged.isEmpty())
        assertTrue(xViewport().x.value > 2.5)
    }

    @Test
    fun longPressThenMoveDragsAPointAndAPlainDragDoesNot() {
        setChart(pointDragAfterLongPress = drag)
        // Only pointDragAfterLongPress is set, so a plain drag from point 1 is not reported.
        rule.onRoot().performTouchInput { down(Offset(100f, 50f)); moveBy(Offset(40f, 0f)); moveBy(Offset(10f, 0f)); up() }
        assertTrue(dragged.isEmpty())
        rule.onRoot().performTouchInput {
            down(Offset(100f, 50f))
            // Waiting 100 ms past the long-press timeout before moving makes this a long-press
            // drag.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // The moves end at y 50 - 30 = 20, which is value (100 - 20) / 100 * 10 = 8.
            moveBy(Offset(0f, -25f))
            moveBy(Offset(0f, -5f))
            up()
        }
        assertEquals(1 to 1, dragged.last().first to dragged.last().second)
        assertEquals(8.0, dragged.last().third.y.value, 1e-3)
    }

    @Test
    fun draggedPointsCanBeDraggedAgainWhereTheyWereMoved() {
        // Held in state, so each drag callback recomposes the chart with the moved point.
        var points by mutableStateOf(listOf(ChartValue(0.0, 0.0), ChartValue(5.0, 5.0), ChartValue(10.0, 10.0)))
        rule.setPixelContent {
            LineChart(
                Modifier.size(200.dp, 100.dp), lineData(listOf(LineChartData.Line(points, PointsOrder.Unordered, 1, leftRed.customization))),
                pointDrag = LineChartData.PointDrag(inRange) { _, index, value -> points = points.toMutableList().also { it[index] = value } },
            )
        }
        // Moves point 1 to (7.5, 7.5), which is pixel (150, 25). The other two points still span
        // 0..10 on both axes, so the value-to-pixel mapping does not change.
        rule.onRoot().performTouchInput { down(Offset(100f, 50f)); moveBy(Offset(30f, -10f)); moveTo(Offset(150f, 25f)); up() }
        // The second drag has to find the point at its new pixel, and (50, 75) maps back to (2.5,
        // 2.5).
        rule.onRoot().performTouchInput { down(Offset(150f, 25f)); moveBy(Offset(-30f, 10f)); moveTo(Offset(50f, 75f)); up() }
        rule.runOnIdle { assertEquals(ChartValue(2.5, 2.5), points[1]) }
    }
}
