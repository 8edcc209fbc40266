package com.norbefen.charts.line.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.util.fastForEach
import com.norbefen.charts.common.model.ChartPixel
import com.norbefen.charts.common.model.ChartPixelCoordinate
import com.norbefen.charts.common.model.ChartValue
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.line.model.ClickedPoint
import com.norbefen.charts.line.model.DraggedPoint
import com.norbefen.charts.line.model.LineChartData

/**
 * These accessors read State.value, so a read during composition or drawing registers a dependency
 * and a later write triggers an update.
 */
private fun readViewSize(viewSize: MutableState<IntSize>): IntSize {
    return viewSize.value
}

private fun writeViewSize(viewSize: MutableState<IntSize>, size: IntSize) {
    viewSize.value = size
}
private fun readCanvasSize(canvasSize: MutableState<IntSize>): IntSize {
    return canvasSize.value
}

private fun writeCanvasSize(canvasSize: MutableState<IntSize>, size: IntSize) {
    canvasSize.value = size
}

fun readCanvasZoom(canvasZoom: MutableState<Offset>): Offset {
    return canvasZoom.value
}

fun writeCanvasZoom(canvasZoom: MutableState<Offset>, offset: Offset) {
    canvasZoom.value = offset
}

fun readCanvasOffset(canvasOffset: MutableState<Offset>): Offset {
    return canvasOffset.value
}

fun writeCanvasOffset(canvasOffset: MutableState<Offset>, offset: Offset) {
    canvasOffset.value = offset
}

private fun readMinXValue(minXValue: State<ChartValueCoordinate>): ChartValueCoordinate {
    return minXValue.value
}

private fun readMaxXValue(maxXValue: State<ChartValueCoordinate>): ChartValueCoordinate {
    return maxXValue.value
}

fun readXAxisViewport(xAxisViewport: State<ChartValue>): ChartValue {
    return xAxisViewport.value
}

private fun readLeftAxisMinYValue(leftAxisMinYValue: State<ChartValueCoordinate>): ChartValueCoordinate {
    return leftAxisMinYValue.value
}

private fun readLeftAxisMaxYValue(leftAxisMaxYValue: State<ChartValueCoordinate>): ChartValueCoordinate {
    return leftAxisMaxYValue.value
}

fun readLeftAxisYViewport(leftAxisYViewport: State<ChartValue>): ChartValue {
    return leftAxisYViewport.value
}

private fun readRightAxisMinYValue(rightAxisMinYValue: State<ChartValueCoordinate>): ChartValueCoordinate {
    return rightAxisMinYValue.value
}

private fun readRightAxisMaxYValue(rightAxisMaxYValue: State<ChartValueCoordinate>): ChartValueCoordinate {
    return rightAxisMaxYValue.value
}

fun readRightAxisYViewport(rightAxisYViewport: State<ChartValue>): ChartValue {
    return rightAxisYViewport.value
}

fun readLeftOffsetLines(leftOffsetLines: State<List<LineChartData.OffsetLine>>): List<LineChartData.OffsetLine> {
    return leftOffsetLines.value
}

fun readRightOffsetLines(rightOffsetLines: State<List<LineChartData.OffsetLine>>): List<LineChartData.OffsetLine> {
    return rightOffsetLines.value
}

private fun readClipToBounds(clipToBounds: State<Boolean>): Boolean {
    return clipToBounds.value
}

private fun readClickedPoint(clickedPoint: MutableState<ClickedPoint>): ClickedPoint {
    return clickedPoint.value
}

fun writeClickedPoint(clickedPoint: MutableState<ClickedPoint>, point: ClickedPoint) {
    clickedPoint.value = point
}

private fun readClickedPointOffset(clickedPointOffset: State<ChartPixel>): ChartPixel {
    return clickedPointOffset.value
}

fun readDraggedPoint(draggedPoint: MutableState<DraggedPoint>): DraggedPoint {
    return draggedPoint.value
}

fun writeDraggedPoint(draggedPoint: MutableState<DraggedPoint>, point: DraggedPoint) {
    draggedPoint.value = point
}

// Visible x value range of the panned and zoomed canvas.
private fun xAxisValueAt(
    xAxisOffset: Long,
    canvasOffset: MutableState<Offset>,
    canvasSize: MutableState<IntSize>,
    minXValue: State<ChartValueCoordinate>,
    maxXValue: State<ChartValueCoordinate>,
    canvasZoom: MutableState<Offset>
): ChartValue {
    // Left edge of the view comes from the pan offset alone. isIntMode is false so fractional
    // values survive while panning.
    val x =
        ChartPixelCoordinate(readCanvasOffset(canvasOffset).x)
            .toChartValueCoordinate(
                readCanvasSize(canvasSize).width,
                xAxisOffset,
                readMinXValue(minXValue),
                readMaxXValue(maxXValue),
                isIntMode = false
            )

    // Right edge of the view in pixels: the offset plus the canvas width divided by the x zoom.
    // For example, width 1000, zoom 2 and offset 100 give 100 + 500 = 600, so zooming in narrows
    // the visible range. A zoom x of 0 gives an infinite pixel under float division.
    val maxX =
        ChartPixelCoordinate(readCanvasOffset(canvasOffset).x +
                readCanvasSize(canvasSize).width / readCanvasZoom(canvasZoom).x)
            .toChartValueCoordinate(
                readCanvasSize(canvasSize).width,
                xAxisOffset,
                readMinXValue(minXValue),
                readMaxXValue(maxXValue),
                isIntMode = false
            )

    // The third argument is left null; only the two edges are set here.
    val xAxisViewport =
        ChartValue(x, maxX, null)

    return xAxisViewport
}

private fun needsClipToBounds(
    enforceClipToBounds: Boolean,
    canvasZoom: MutableState<Offset>
): Boolean {
    // Any zoom other than 1 on either axis forces clipping. The enforce flag only changes the
    // result at zoom 1 on both axes.
    return if (
        readCanvasZoom(canvasZoom).x != 1f ||
        readCanvasZoom(canvasZoom).y != 1f ||
        enforceClipToBounds
    ) true
    else false
}

@Composable
private fun LeftAxisLabels(
    leftAxisValues: List<ChartValueCoordinate>,
    content: @Composable (ChartValueCoordinate) -> Unit
) {
    // Calls content once per value, in list order; an empty list emits nothing. fastForEach walks
    // by index, so the list should be random-access.
    leftAxisValues.fastForEach { leftAxisValue ->
        content(leftAxisValue)
    }
}

private fun onCanvasSizeChanged(
    canvasSize: MutableState<IntSize>,
    size: IntSize
) {
    writeCanvasSize(canvasSize, size)
}

private fun DrawScope.drawBackground(
    background: Brush
) {
    // Fills the whole draw scope with the brush, so it should run before anything drawn on top.
    drawRect(background)
}
