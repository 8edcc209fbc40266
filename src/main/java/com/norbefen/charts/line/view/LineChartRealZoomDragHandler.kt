/*
 * Turns drag gestures on the chart into either moving one data point or panning the zoomed view.
 * On drag start the touch is mapped from screen to canvas space (divided by zoom, plus pan
 * offset), and the nearest in-range point is looked up across left-axis lines, then right-axis
 * lines, and stored in draggedPointState. Each later drag step converts the pointer into a chart
 * value and reports it through pointDrag. If no point was picked, or pointDrag is null, drag steps
 * shift canvasOffsetState instead, clamped to the zoomed window. draggedPointState is cleared when
 * the drag ends or is cancelled, so it holds a point only during an active point drag.
 */
package com.norbefen.charts.line.view

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.util.fastForEach

import com.norbefen.charts.common.model.ChartPixel
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.line.extension.getClosestIndexDistance
import com.norbefen.charts.line.model.DraggedPoint
import com.norbefen.charts.line.model.LineChartData

/**
 * Обрабатывает жесты перетаскивания (drag) внутри области графика.
 * Позволяет перетаскивать выбранную точку линии либо сдвигать (панорамировать) видимую область.
 */
internal class LineChartRealZoomDragHandler(
    private val pointDrag: LineChartData.PointDrag?,
    private val canvasZoomState: MutableState<Float>,
    private val canvasOffsetState: MutableState<Offset>,
    private val leftOffsetLinesState: State<List<LineChartData.OffsetLine>?>,
    private val density: Density,
    private val rightOffsetLinesState: State<List<LineChartData.OffsetLine>?>,
    private val draggedPointState: MutableState<DraggedPoint?>,
    private val xAxisOffset: Offset,
    private val leftAxisYOffset: Offset?,
    private val rightAxisYOffset: Offset?,
    private val minXValueState: State<ChartValueCoordinate>,
    private val maxXValueState: State<ChartValueCoordinate>,
    private val leftAxisMinYValueState: State<ChartValueCoordinate>,
    private val rightAxisMinYValueState: State<ChartValueCoordinate>,
    private val leftAxisMaxYValueState: State<ChartValueCoordinate>,
    private val rightAxisMaxYValueState: State<ChartValueCoordinate>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset ->
                pointDrag?.let { drag ->
                    val scaledPosition =
                        offset.div(canvasZoomState.value) + canvasOffsetState.value

                    // A negative value marks "no candidate yet", so the first point found in range
                    // is always taken.
                    var distance = -1f
                    var draggedPoint: DraggedPoint? = null

                    leftOffsetLinesState.value?.fastForEach { offsetLine ->
                        val closestPoint = offsetLine.getClosestIndexDistance(scaledPosition) { pos, closestEntry ->
                            drag.isPointInRange(this@LineChartRealZoomDragHandler.density, pos, closestEntry)
                        }

                        closestPoint?.let {
                            // The comparison is strict, so on equal distances the point found
                            // first is kept.
                            if (distance < 0.0f || it.second < distance) { // если точка ближе к координатам нажатия
                                distance = it.second
                                draggedPoint = DraggedPoint(
                                    index = it.first,
                                    lineTag = offsetLine.tag,
                                    isLeftAxis = true
                                )
                            }
                        }
                    }

                    // Right-axis lines share the same distance, so a right-axis point replaces a
                    // left-axis one only when it is strictly closer. On a tie, the left axis wins.
                    rightOffsetLinesState.value?.fastForEach { offsetLine ->
                        val closestPoint = offsetLine.getClosestIndexDistance(scaledPosition) { pos, closestEntry ->
                            drag.isPointInRange(this@LineChartRealZoomDragHandler.density, pos, closestEntry)
                        }

                        closestPoint?.let {
                            if (distance < 0.0f || it.second < distance) { // если точка ближе к координатам нажатия
                                distance = it.second
                                draggedPoint = DraggedPoint(
                                    index = it.first,
                                    lineTag = offsetLine.tag,
                                    isLeftAxis = false
                                )
                            }
                        }
                    }

                    // This is written even when nothing was in range. A null value makes onDrag
                    // pan the view instead of moving a point.
                    draggedPointState.value = draggedPoint
                }
            },
            onDragEnd = {
                draggedPointState.value = null
            },
            onDragCancel = {
                draggedPointState.value = null
            },
            onDrag = { change, dragAmount ->
                if (pointDrag != null && draggedPointState.value != null) {
                    // This uses the same mapping as at drag start. For example, a touch at (200,
                    // 100) with zoom 2 and offset (50, 20) gives canvas position (150, 70).
                    val position = change.position.div(canvasZoomState.value) +
                            canvasOffsetState.value
                    // Called on every drag step with the absolute chart value under the pointer,
                    // not a delta. The receiver gets the line tag and index fixed at drag start.
                    pointDrag.pointDragged(
                        draggedPointState.value!!.lineTag,
                        draggedPointState.value!!.index,
                        ChartPixel(position)
                            .toChartValue(
                                chartSize = size,
                                xAxisOffset = xAxisOffset,
                                yAxisOffset = if (draggedPointState.value!!.isLeftAxis) {
                                    // The Y axis offset follows the axis of the grabbed line, so
                                    // the pixel is converted against that axis's scale.
                                    leftAxisYOffset!!
                                } else {
                                    rightAxisYOffset!!
                                },
                                minXValue = minXValueState.value,
                                maxXValue = maxXValueState.value,
                                minYValue = if (draggedPointState.value!!.isLeftAxis) {
                                    // Min and max Y come from the same axis as the Y offset.
                                    // Mixing axes would map the pixel into the wrong value range.
                                    leftAxisMinYValueState.value
                                } else {
                                    rightAxisMinYValueState.value
                                },
                                maxYValue = if (draggedPointState.value!!.isLeftAxis) {
                                    leftAxisMaxYValueState.value
                                } else {
                                    rightAxisMaxYValueState.value
                                }
                            )
                    )
                } else {
                    // The finger movement is divided by zoom so content tracks the finger. It is
                    // subtracted because dragging right shows content further left. For example,
                    // dragging 40 px right at zoom 2 lowers offset.x by 20.
                    val newOffset = canvasOffsetState.value -
                            dragAmount.div(canvasZoomState.value)

                    // The clamp keeps the visible window inside the canvas. For example, with
                    // width 1000 and zoom 2 the window is 500 wide, so offset.x stays within 0 to
                    // 500.
                    canvasOffsetState.value = Offset(
                        x = newOffset.x.coerceIn(
                            0f,
                            size.width - size.width.div(canvasZoomState.value)
                        ),
                        y = newOffset.y.coerceIn(
                            0f,
                            size.height - size.height.div(canvasZoomState.value)
                        ),
                    )
                }
            }
        )
    }
}
