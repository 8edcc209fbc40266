/*
 * Lets the user long-press a point on a zoomed line chart and then drag it to a new value. On drag
 * start, the touch is mapped into canvas space. Every left-axis line and then every right-axis
 * line is searched for the nearest in-range point, and the winner is stored in the shared
 * dragged-point state. Each drag move reads that state, converts the finger position into a chart
 * value using the owning axis's offset and value range, and reports it through the point-drag
 * callback. Ending or cancelling the gesture clears the state.
 */
package com.norbefen.charts.line.view

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import com.norbefen.charts.common.model.ChartPixel
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.line.extension.getClosestIndexDistance
import com.norbefen.charts.line.model.DraggedPoint
import com.norbefen.charts.line.model.LineChartData

/**
 * The State holders are read when events arrive, so zoom, pan, lines and axis ranges that change
 * between gestures are picked up. pointDragAfterLongPress must be non-null once any line is
 * examined or a move is handled, and the Y offset of the axis that owns the dragged point must be
 * non-null.
 */
private class LineChartRealZoomDragAfterLongPressHandler(
    private val canvasZoomDelegate: MutableState<Float>,
    private val canvasOffsetDelegate: MutableState<Offset>,
    private val leftOffsetLinesDelegate: State<List<LineChartData.OffsetLine>?>,
    private val pointDragAfterLongPress: LineChartData.PointDrag?,
    private val density: Density,
    private val rightOffsetLinesDelegate: State<List<LineChartData.OffsetLine>?>,
    private val draggedPointDelegate: MutableState<DraggedPoint?>,
    private val xAxisOffset: Offset,
    private val leftAxisYOffset: Offset?,
    private val rightAxisYOffset: Offset?,
    private val minXValueDelegate: State<ChartValueCoordinate>,
    private val maxXValueDelegate: State<ChartValueCoordinate>,
    private val leftAxisMinYValueDelegate: State<ChartValueCoordinate>,
    private val rightAxisMinYValueDelegate: State<ChartValueCoordinate>,
    private val leftAxisMaxYValueDelegate: State<ChartValueCoordinate>,
    private val rightAxisMaxYValueDelegate: State<ChartValueCoordinate>
) : PointerInputEventHandler {

    /**
     * The size passed to toChartValue in onDrag is this pointer input scope's size, so
     * pixel-to-value conversion follows the measured chart area.
     */
    override suspend fun PointerInputScope.invoke() {
        // Touch positions are divided by zoom and then shifted by the canvas offset: with zoom 2
        // and offset (10, 0), a touch at (100, 50) becomes (60, 25). When drag start finds no
        // point, onDrag returns early, so a drag away from every point changes nothing.
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                // Map the touch position into the zoomed canvas space
                val offsetPixel =
                    (offset / canvasZoomDelegate.value) + canvasOffsetDelegate.value
                // Pick the closest point over the left-axis lines, then the right-axis lines
                val (distance, draggedPoint) = leftOffsetLinesDelegate.value
                    ?.fold(-1f to null as DraggedPoint?) { (distance, draggedPoint), line ->
                        val (index, currentDistance) = line.getClosestIndexDistance(
                            touchPoint = offsetPixel,
                            isInRange = { point, press ->
                                pointDragAfterLongPress!!.isPointInRange(
                                    this@LineChartRealZoomDragAfterLongPressHandler.density,
                                    point,
                                    press
                                )
                            }
                        ) ?: return@fold distance to draggedPoint

                        // A line whose closest-point lookup returns null is skipped. -1 is the
                        // sentinel for no candidate yet. A candidate must have a strictly smaller
                        // distance to replace the current one, so on a tie the earlier line keeps
                        // the point.
                        if (distance < 0 || currentDistance < distance) {
                            // true marks the point as belonging to the left axis, which later
                            // selects the left Y offset and left value range in onDrag.
                            currentDistance to DraggedPoint(index, line.tag, true)
                        } else distance to draggedPoint
                    }
                    ?: (-1f to null)

                val (finalDraggedPoint, _) = rightOffsetLinesDelegate.value
                    ?.fold(
                        draggedPoint to distance
                    ) { (draggedPoint, distance), line ->
                        val (index, currentDistance) = line.getClosestIndexDistance(
                            touchPoint = offsetPixel,
                            isInRange = { point, press ->
                                pointDragAfterLongPress!!.isPointInRange(
                                    this@LineChartRealZoomDragAfterLongPressHandler.density,
                                    point,
                                    press
                                )
                            }
                        ) ?: return@fold draggedPoint to distance

                        // Right-axis lines continue from the left result and also need a strictly
                        // smaller distance, so a left point at distance 5 beats a right point at
                        // distance 5. This fold's pair is ordered point first, then distance, the
                        // reverse of the left fold.
                        if (distance < 0 || currentDistance < distance) {
                            // false routes onDrag to the right axis's Y offset and value range.
                            DraggedPoint(index, line.tag, false) to currentDistance
                        } else draggedPoint to distance
                    }
                    ?: (draggedPoint to distance)

                draggedPointDelegate.value = finalDraggedPoint
            },
            onDragEnd = {
                draggedPointDelegate.value = null
            },
            onDragCancel = {
                draggedPointDelegate.value = null
            },
            onDrag = { change, _ ->
                if (draggedPointDelegate.value == null)
                    return@detectDragGesturesAfterLongPress

                val offsetPixel =
                    (change.position / canvasZoomDelegate.value) + canvasOffsetDelegate.value

                val newChartValue = ChartPixel(offsetPixel).toChartValue(
                    chartSize = size,
                    xAxisOffset = xAxisOffset,
                    yAxisOffset = if (draggedPointDelegate.value!!.isLeftAxis)
                        leftAxisYOffset!!
                    else rightAxisYOffset!!,
                    minXValue = minXValueDelegate.value,
                    maxXValue = maxXValueDelegate.value,
                    minYValue = if (draggedPointDelegate.value!!.isLeftAxis)
                        leftAxisMinYValueDelegate.value
                    else rightAxisMinYValueDelegate.value,
                    maxYValue = if (draggedPointDelegate.value!!.isLeftAxis)
                        leftAxisMaxYValueDelegate.value
                    else rightAxisMaxYValueDelegate.value
                )

                pointDragAfterLongPress!!.pointDragged(
                    draggedPointDelegate.value!!.lineTag,
                    draggedPointDelegate.value!!.index,
                    newChartValue
                )
            }
        )
    }
}
