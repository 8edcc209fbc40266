package com.norbefen.charts.line.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import com.norbefen.charts.common.extension.if_
import com.norbefen.charts.common.model.Zoom
import com.norbefen.charts.line.animation.LineChartAnimations
import com.norbefen.charts.line.graphics.LineChartDrawHelper
import com.norbefen.charts.line.model.ClickedPoint
import com.norbefen.charts.line.model.LineChartData

// Canvas content of the line chart: the pointer input layers for zoom and point
// interaction, the drag handlers, the draw-with-cache layer, and the
// clicked-point popup box.
@Composable
private fun BoxWithConstraintsScope.LineChartCanvasContent(
    data: LineChartData,
    canvasSize: MutableState<IntSize>,
    density: Density,
    zoom: Zoom?,
    pointClick: LineChartData.PointClick?,
    pointDrag: LineChartData.PointDrag?,
    pointDragAfterLongPress: LineChartData.PointDrag?,
    canvasOffset: MutableState<Offset>,
    canvasZoom: MutableState<Float>,

    xAxisViewport: State<ChartValue>,
    leftAxisYViewport: State<ChartValue>,
    rightAxisYViewport: State<ChartValue>,
    animations: LineChartAnimations,
    drawOnChart: Function2<DrawScope, Offset, Unit>?,
    drawOnEachPoint: Function6<
            DrawScope,
            String,
            Int,
            PointParams,
            LineType,
            ChartPixel,
            Unit,
            >?,

    clipToBounds: State<Boolean>,
    drawHelper: LineChartDrawHelper,
    leftOffsetLines: State<LineChartContentValuesToOffsets>,
    rightOffsetLines: State<LineChartContentValuesToOffsets>,
    clickedPoint: MutableState<ClickedPoint?>,
    clickedPointOffset: State<ChartPixel?>,
    draggedPoint: MutableState<Pair<String, Int>?>
) {
    // The zIndex keeps this canvas above sibling layers with a lower zIndex. When clipping is on
    // it also clips the popup, because the popup is a child of this Box.
    var modifier = Modifier
        .fillMaxSize()
        .zIndex(30f)
        .if_(
            clipToBounds.value,
            Modifier.clipToBounds()
        )

    // zoom on canvas
    val scrollHandler = remember(zoom) {
        LineChartZoomHandler(
            zoom = zoom,
            canvasOffset = canvasOffset,
            canvasZoom = canvasZoom
        )
    }
    modifier = modifier.if_(
        zoom != null,
        Modifier.pointerInput(zoom, scrollHandler)
    )

    // click point
    val keysForPointerInput = arrayOf(
        xAxisViewport.value,
        leftAxisYViewport.value,
        rightAxisYViewport.value
    )
    // The click layer is keyed on the viewport values, so its gesture block restarts whenever any
    // viewport changes.
    val clickHandler = remember(
        leftOffsetLines,
        pointClick,
        density,
        rightOffsetLines
    ) {
        LineChartPointClickHandler(
            offsetByLeftVal = leftOffsetLines,
            pointClick = pointClick,
            density = density,
            offsetByRightVal = rightOffsetLines,
            clickedPoint = clickedPoint
        )
    }
    modifier = modifier.if_(
        pointClick != null,
        Modifier.pointerInput(
            *keysForPointerInput,
            block = clickHandler
        )
    )


    // drag point
    val keysForPointerInput2 = arrayOf(
        data.xAxisOffset,
        data.leftAxis?.offset,
        data.leftAxis?.minValue,
        data.leftAxis?.maxValue,
        data.rightAxis?.offset,
        data.rightAxis?.minValue,
        data.rightAxis?.maxValue,
        data.bottomAxis?.minValue,
        data.bottomAxis?.maxValue
    )
    // Keyed on the viewport State holders, not their values. Viewport changes reach the handler
    // through those holders, while axis offset and range changes restart the gesture through
    // keysForPointerInput2.
    val dragHandler = remember(
        pointDrag,
        leftOffsetLines,
        density,
        rightOffsetLines,
        xAxisViewport,
        leftAxisYViewport,
        rightAxisYViewport
    ) {
        LineChartDragHandler(
            pointDrag = pointDrag,
            offsetByLeftVal = leftOffsetLines,
            density = density,
            offsetByRightVal = rightOffsetLines,
            draggedPoint = draggedPoint,
            xAxisViewport = xAxisViewport,
            leftAxisYViewport = leftAxisYViewport,
            rightAxisYViewport = rightAxisYViewport,
            canvasOffset = canvasOffset,
            canvasZoom = canvasZoom
        )
    }
    // Installed when zoom is set even without pointDrag, since this handler also receives
    // canvasOffset and canvasZoom.
    modifier = modifier.if_(
        zoom != null || pointDrag != null,
        Modifier.pointerInput(
            *keysForPointerInput2,
            block = dragHandler
        )
    )

    // drag point after long press
    val keysForPointerInput4 = arrayOf(
        data.xAxisOffset,
        data.leftAxis?.minValue,
        data.leftAxis?.maxValue,
        data.rightAxis?.minValue,
        data.rightAxis?.maxValue,
        data.bottomAxis?.minValue,
        data.bottomAxis?.maxValue
    )
    val dragAfterLongPressHandler = remember(
        leftOffsetLines,
        pointDragAfterLongPress,
        density,
        rightOffsetLines,
        xAxisViewport,
        leftAxisYViewport,
        rightAxisYViewport,
    ) {
        LineChartDragAfterLongPressHandler(
            leftOffsetLines,
            pointDragAfterLongPress,
            density,
            rightOffsetLines,
            draggedPoint,
            xAxisViewport,
            leftAxisYViewport,
            rightAxisYViewport
        )
    }
    // Restarted only by the x offset and the axis min and max values in keysForPointerInput4.
    modifier = modifier.if_(
        pointDragAfterLongPress != null,
        Modifier.pointerInput(
            *keysForPointerInput4,
            block = dragAfterLongPressHandler
        )
    )

    // draws the chart content
    val drawFunction = remember(
        drawOnChart,
        drawHelper,
        animations,
        density,
        leftOffsetLines,
        drawOnEachPoint,
        rightOffsetLines
    ) {
        { cache: CacheDrawScope ->
            drawLineChart(
                drawOnChart,
                drawHelper,
                animations,
                density,
                leftOffsetLines,
                drawOnEachPoint,
                rightOffsetLines,
                cache
            )
        }
    }
    // Modifiers apply in the order they are chained: zoom, click, drag, then drag after long
    // press, with drawing last.
    modifier = modifier.drawWithCache(
        onBuildDrawCache = drawFunction
    )

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // All three checks must pass before the popup shows. They make the later `!!` reads
        // non-null during this composition.
        if (
            pointClick != null
            && clickedPoint.value != null
            && clickedPointOffset.value != null
        ) {
            // Remembered inside the branch, so the size resets to zero each time the popup
            // reappears. The first placement therefore uses a zero size until onSizeChanged
            // reports the measured size.
            val viewSize = remember { mutableStateOf(IntSize.Zero) }
            val clickedPointPopup = Modifier
                .onSizeChanged { size ->
                    onPopupSizeChanged(viewSize, size)
                }
                .offset {
                    // The lambda form of offset runs during placement, so a new popup size or
                    // point offset moves the popup without recomposing it.
                    clickedPointPopupOffset(
                        pointClick,
                        canvasSize,
                        viewSize,
                        clickedPointOffset,
                        this
                    )
                }

            Box(
                modifier = clickedPointPopup,
                contentAlignment = Alignment.TopStart
            ) {
                pointClick.view(
                    clickedPoint.value!!.lineTag,
                    clickedPoint.value!!.index
                )
            }
        }
    }
}
