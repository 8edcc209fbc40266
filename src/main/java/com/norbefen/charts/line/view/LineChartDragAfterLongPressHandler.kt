package com.norbefen.charts.line.view

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.util.fastForEach

import com.norbefen.charts.common.model.ChartPixel
import com.norbefen.charts.common.model.ChartValue
import com.norbefen.charts.line.extension.getClosestIndexDistance
import com.norbefen.charts.line.model.DraggedPoint
import com.norbefen.charts.line.model.LineChartData

/**    This class implements [PointerInputEventHandler] interface that handles drag gestures for [LineChart]
 *@param leftOffsetLines list of [LineChartData.OffsetLine] representing all connections for the left axis y of the [LineChart]
 *@param pointDragAfterLongPress [LineChartData.PointDrag] instance representing the data associated with the long press drag gesture
 *@param density [Density] used to check whether a point is in range of the press
 *@param rightOffsetLines list of [LineChartData.OffsetLine] representing all connections for the right axis y of the [LineChart]
 *@param draggedPoint [DraggedPoint] from the [LineChart] dragged by the user
 *@param xAxisViewport [ChartValue] representing the range of values that are currently displayed on the x-axis of the [LineChart]
 *@param leftAxisYViewport [ChartValue] representing the range of values that are currently displayed on the left y-axis of the [LineChart]
 *@param rightAxisYViewport [ChartValue] representing the range of values that are currently displayed on the right y-axis of the [LineChart]
 */
internal class LineChartDragAfterLongPressHandler(
    private val leftOffsetLines: State<List<LineChartData.OffsetLine>?>,
    private val pointDragAfterLongPress: LineChartData.PointDrag?,
    private val density: Density,
    private val rightOffsetLines: State<List<LineChartData.OffsetLine>?>,
    private val draggedPoint: MutableState<DraggedPoint?>,
    private val xAxisViewport: State<ChartValue>,
    private val leftAxisYViewport: State<ChartValue>,
    private val rightAxisYViewport: State<ChartValue>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Drags begin only after a long press. End and cancel both clear the selection so the next
        // gesture starts with nothing selected.
        detectDragGesturesAfterLongPress(
            onDragStart = { start ->
                var current: Float = -1f
                var draggedPointItem: DraggedPoint? = null

                leftOffsetLines.value?.fastForEach { line ->
                    val closest = line.getClosestIndexDistance(
                        touchPoint = start,
                    ) { point, offset ->
                        pointDragAfterLongPress!!.isPointInRange.invoke(this@LineChartDragAfterLongPressHandler.density, point, offset)
                    }

                    // A negative current means no candidate yet. The strict comparison keeps the
                    // earlier match on ties, so earlier lines and left-axis lines win over later
                    // ones at equal distance.
                    closest?.let { p ->
                        if (current < 0 || p.second < current) {
                            current = p.second
                            // The point is identified by line tag and index rather than by
                            // position, so it stays the target for the whole gesture even as its
                            // value moves.
                            draggedPointItem = DraggedPoint(
                                index = p.first,
                                lineTag = line.tag,
                                isLeftAxis = true
                            )
                        }

                    }
                }
                rightOffsetLines.value?.fastForEach { line ->
                    val closest = line.getClosestIndexDistance(
                        touchPoint = start,
                    ) { point, offset ->
                        pointDragAfterLongPress!!.isPointInRange.invoke(this@LineChartDragAfterLongPressHandler.density, point, offset)
                    }

                    // This shares current with the left-axis pass, so a right-axis point replaces
                    // the selection only when it is strictly closer than the best left-axis point.
                    closest?.let { p ->
                        if (current < 0 || p.second < current) {
                            current = p.second
                            draggedPointItem = DraggedPoint(
                                index = p.first,
                                lineTag = line.tag,
                                isLeftAxis = false
                            )
                        }

                    }
                }

                draggedPoint.value = draggedPointItem
            },
            onDragEnd = { draggedPoint.value = null },
            onDragCancel = { draggedPoint.value = null },
            onDrag = { change, _ ->
                draggedPoint.value?.let {
                    // The y mapping uses the viewport of the axis recorded at drag start, so
                    // points on the right axis are converted against the right-axis range.
                    val chartValue = ChartPixel(change.position).toChartValue(
                        chartSize = size,
                        minXValue = xAxisViewport.value.x,
                        maxXValue = xAxisViewport.value.y,
                        minYValue = if (draggedPoint.value!!.isLeftAxis) leftAxisYViewport.value.x else rightAxisYViewport.value.x,
                        maxYValue = if (draggedPoint.value!!.isLeftAxis) leftAxisYViewport.value.y else rightAxisYViewport.value.y
                    )

                    // The index and tag chosen at drag start are passed on every move. When
                    // nothing was in range at start, draggedPoint is null and no callback runs.
                    pointDragAfterLongPress!!.pointDragged.invoke(
                        draggedPoint.value!!.lineTag,
                        draggedPoint.value!!.index,
                        chartValue
                    )
                }
            }
        )
    }
}
