/*
 * Turns drag gestures on a line chart into either moving one data point or panning a zoomed
 * canvas. On drag start it searches the left-axis lines and then the right-axis lines for the
 * nearest in-range point, and stores it in draggedPoint. While that state is set and pointDrag
 * exists, each drag position is converted to chart values and passed to pointDrag.pointDragged.
 * Otherwise the drag pans canvasOffset, clamped to the zoomed area. Drag end or cancel clears
 * draggedPoint, so each gesture chooses its mode again.
 */
package com.norbefen.charts.line.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.norbefen.charts.common.extension.detectDragGesturesUnconsumed
import com.norbefen.charts.common.model.ChartPixel
import com.norbefen.charts.common.model.ChartValue
import com.norbefen.charts.line.extension.getClosestIndexDistance
import com.norbefen.charts.line.model.DraggedPoint
import com.norbefen.charts.line.model.LineChartData

/**
 * Every input except pointDrag and chartDensity is a state holder read inside the gesture
 * callbacks, so viewport, line and zoom changes are seen at event time without recreating the
 * handler.
 */
internal class LineChartDragHandler(
    private val pointDrag: LineChartData.PointDrag?,
    private val leftOffsetLines: State<List<LineChartData.OffsetLine>?>,
    private val chartDensity: Density,
    private val rightOffsetLines: State<List<LineChartData.OffsetLine>?>,
    private val draggedPoint: MutableState<DraggedPoint?>,
    private val xAxisViewport: State<ChartValue>,
    private val leftAxisYViewport: State<ChartValue>,
    private val rightAxisYViewport: State<ChartValue>,
    private val canvasZoom: MutableState<Offset>,
    private val canvasOffset: MutableState<Offset>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        this.detectDragGesturesUnconsumed(
            onDragStart = { offset ->
                // pick the line point closest to the press
                if (pointDrag != null) {
                    // A negative value marks that no candidate has been found yet, so the first
                    // in-range result always replaces it.
                    var minDistance: Float = -1F
                    var minDistanceDraggedPoint: DraggedPoint? = null

                    // is the press on the left line point
                    leftOffsetLines.value?.forEach { offsetLine ->
                        offsetLine.getClosestIndexDistance(
                            touchPoint = offset,
                            isInRange = { offsetPointPixel, pointerPixel ->
                                pointDrag.isPointInRange(chartDensity, offsetPointPixel, pointerPixel)
                            },
                        )?.let { result ->
                            if ((minDistance < 0F) || (result.second < minDistance)) {
                                // The strict less-than keeps the earlier point on ties, so a
                                // left-axis point wins over an equally distant right-axis point.
                                minDistance = result.second
                                minDistanceDraggedPoint = DraggedPoint(
                                    index = result.first,
                                    lineTag = offsetLine.tag,
                                    isLeftAxis = true,
                                )
                            }
                        }

                    }

                    // is the press on the right line point
                    rightOffsetLines.value?.forEach { offsetLine ->
                        offsetLine.getClosestIndexDistance(
                            touchPoint = offset,
                            isInRange = { offsetPointPixel, pointerPixel ->
                                pointDrag.isPointInRange(chartDensity, offsetPointPixel, pointerPixel)
                            },
                        )?.let { result ->
                            if ((minDistance < 0F) || (result.second < minDistance)) {
                                minDistance = result.second
                                minDistanceDraggedPoint = DraggedPoint(
                                    index = result.first,
                                    lineTag = offsetLine.tag,
                                    isLeftAxis = false
                                )
                            }
                        }

                    }
                    // This stays null when no point is in range, which routes the whole gesture to
                    // canvas panning in onDrag.
                    draggedPoint.value = minDistanceDraggedPoint
                }
            },
            onDragEnd = {
                draggedPoint.value = null
            },
            onDragCancel = {
                draggedPoint.value = null
            },
            onDrag = { pointerInputChange, dragAmount ->
                if ((pointDrag != null) && (draggedPoint.value != null)) {
                    // Consuming the change here stops other pointer handlers from also acting on a
                    // point drag.
                    pointerInputChange.consume()

                    // dragging a point
                    val chartValue = ChartPixel(offset = pointerInputChange.position).toChartValue(
                        chartSize = this.size,
                        minXValue = xAxisViewport.value.x,
                        maxXValue = xAxisViewport.value.y,
                        minYValue = if (draggedPoint.value!!.isLeftAxis) leftAxisYViewport.value.x else rightAxisYViewport.value.x,
                        maxYValue = if (draggedPoint.value!!.isLeftAxis) leftAxisYViewport.value.y else rightAxisYViewport.value.y,
                    )

                    // The Y range used for the conversion above came from the axis that the
                    // dragged point's isLeftAxis flag selected, so the callback gets a value on
                    // that axis's scale.
                    pointDrag.pointDragged(
                        draggedPoint.value!!.lineTag,
                        draggedPoint.value!!.index,
                        chartValue,
                    )
                }
                else {
                    // dragging canvas
                    val newOffset = with(canvasZoom.value) {
                        // Dividing dragAmount by the zoom turns screen pixels into unzoomed canvas
                        // units. For example, with width 1000 and zoom 2, the offset is clamped to
                        // [0, 1000 - 500] = [0, 500], and a drag of -100 px moves the x offset up
                        // by 50.
                        Offset(
                            x = (canvasOffset.value - (dragAmount / this.x)).x.coerceIn(0F, size.width - (size.width / canvasZoom.value.x)),
                            y = (canvasOffset.value - (dragAmount / this.y)).y.coerceIn(0F, size.height - (size.height / canvasZoom.value.y)),
                        )
                    }
                    // The event is consumed only when the offset actually changes, so a drag
                    // pinned at a clamped edge is left for enclosing handlers.
                    if (canvasOffset.value != newOffset) {
                        pointerInputChange.consume()
                        canvasOffset.value = newOffset
                    }
                }
            },
        )
    }
}
