package com.norbefen.charts.line.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import com.norbefen.charts.common.model.ChartPixelCoordinate
import com.norbefen.charts.common.model.ChartValue
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.common.model.Zoom
import com.norbefen.charts.common.view.AxisColumn
import com.norbefen.charts.common.view.AxisRow
import com.norbefen.charts.common.view.GridChartCanvas
import com.norbefen.charts.line.animation.LineChartAnimations
import com.norbefen.charts.line.graphics.LineChartDrawHelper
import com.norbefen.charts.line.model.ClickedPoint
import com.norbefen.charts.line.model.LineChartData

/**
 * A negative zIndex keeps the axis views beneath the canvas, so zoomed content that is not clipped
 * still draws on top.
 */
private const val axesZIndex = -1f

const val linesZIndex = 30f

@Composable
fun LineChart(
    modifier: Modifier,
    data: LineChartData,
    background: Brush? = SolidColor(Color.Transparent),
    enforceClipToBounds: Boolean = false,
    zoom: Zoom? = null,
    animations: LineChartAnimations? = LineChartAnimations.none,
    pointClick: LineChartData.PointClick? = null,
    pointDrag: LineChartData.PointDrag? = null,
    pointDragAfterLongPress: LineChartData.PointDrag? = null,
    drawOnChart: (DrawScope.(drawHelper: LineChartDrawHelper) -> Unit)? = null,
    drawOnEachPoint: (DrawScope.(
        drawHelper: LineChartDrawHelper,
        lineIndex: Int,
        pointIndex: Int,
        point: Offset,
        depth: Float
    ) -> Unit)? = null
) {

    val density = LocalDensity.current

    // Stays zero until the first onSizeChanged. Until then the viewport spans zero pixels and the
    // axis columns have zero height.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    // Holds a scale factor per axis, where 1 means unzoomed.
    val canvasZoom = remember { mutableStateOf(Offset(1f, 1f)) }
    // Holds the pan offset in unzoomed content pixels; it is subtracted after scaling.
    val canvasOffset = remember { mutableStateOf(Offset.Zero) }

    // Smallest or largest coordinate over the lines that have points; a line ordered by the
    // requested axis uses its first or last point, any other line is scanned in full.
    fun List<LineChartData.Line>?.extremeValue(
        orderedBy: LineChartData.Line.PointsOrder,
        select: (ChartValue) -> ChartValueCoordinate,
        max: Boolean
    ): ChartValueCoordinate? {
        // Returns null only when the list itself is null. An empty list, or one where every line
        // is empty, gives an empty result, and then the min/max below is null as well.
        val values = this
            ?.filter { it.points.isNotEmpty() }
            ?.map { line ->
                if (line.pointsOrder == orderedBy) {
                    // Uses first or last point on trust. If a line claims Ordered but its points
                    // are not sorted on that axis, the extreme found here is wrong.
                    select(if (max) line.points.last() else line.points.first())
                } else {
                    if (max) line.points.maxOf(select) else line.points.minOf(select)
                }
            }
            ?: return null
        return if (max) values.maxOrNull() else values.minOrNull()
    }

    // Axis offsets are kept in Dp in the data and converted here. A density change recomputes the
    // pixel value. The result is null when there is no left axis, and leftYValue then falls back
    // to its placeholder.
    val leftAxisOffset = data.leftAxis?.offset
    val leftAxisYOffset = remember(leftAxisOffset, density) {
        leftAxisOffset?.let { offset ->
            with(density) {
                Offset(
                    x = offset.x.toPx(),
                    y = offset.y.toPx()
                )
            }
        }
    }
    val rightAxisOffset = data.rightAxis?.offset
    val rightAxisYOffset = remember(rightAxisOffset, density) {
        rightAxisOffset?.let { offset ->
            with(density) {
                Offset(
                    x = offset.x.toPx(),
                    y = offset.y.toPx()
                )
            }
        }
    }
    val xAxisOffset = data.xAxisOffset.let { offset ->
        remember(offset, density) {
            with(density) {
                Offset(
                    x = offset.x.toPx(),
                    y = offset.y.toPx()
                )
            }
        }
    }

    // These values are copied to locals so that the remember keys change only when these specific
    // values change.
    val dataBottomAxisMinValue = data.bottomAxis?.minValue
    val dataBottomAxisMaxValue = data.bottomAxis?.maxValue
    val leftAxisLines = data.leftAxis?.lines
    val rightAxisLines = data.rightAxis?.lines

    val minXValue = remember(dataBottomAxisMinValue, leftAxisLines, rightAxisLines) {
        derivedStateOf {
            dataBottomAxisMinValue?.let { ChartValueCoordinate(it) } ?: run {
                val leftMin = leftAxisLines.extremeValue(
                    orderedBy = LineChartData.Line.PointsOrder.Ordered.X,
                    select = { it.x },
                    max = false
                )
                val rightMin = rightAxisLines.extremeValue(
                    orderedBy = LineChartData.Line.PointsOrder.Ordered.X,
                    select = { it.x },
                    max = false
                )

                when {
                    // With no points on either axis the minimum falls back to 0.0. If only one
                    // axis has points, that axis's minimum is used.
                    leftMin == null -> rightMin ?: ChartValueCoordinate(0.0)
                    rightMin == null -> leftMin
                    else -> minOf(leftMin, rightMin)
                }
            }
        }
    }
    val maxXValue = remember(dataBottomAxisMaxValue, leftAxisLines, rightAxisLines) {
        derivedStateOf {
            // Postfix calls bind tighter than the elvis operator, so the widening let applies only
            // to the computed maximum. An explicit bottom maxValue is never adjusted. A computed
            // maximum equal to the minimum is raised by 1, so a single point at x = 5 gives 5..6.
            dataBottomAxisMaxValue?.let { ChartValueCoordinate(it) } ?: run {
                val leftMax = leftAxisLines.extremeValue(
                    orderedBy = LineChartData.Line.PointsOrder.Ordered.X,
                    select = { it.x },
                    max = true
                )
                val rightMax = rightAxisLines.extremeValue(
                    orderedBy = LineChartData.Line.PointsOrder.Ordered.X,
                    select = { it.x },
                    max = true
                )

                // Falls back to 1.0 when no line has points, so an empty chart spans 0..1.
                when {
                    leftMax == null -> rightMax ?: ChartValueCoordinate(1.0)
                    rightMax == null -> leftMax
                    else -> maxOf(leftMax, rightMax)
                }
            }.let { maxValue ->
                if (maxValue == minXValue.value) maxValue + ChartValueCoordinate(1.0) else maxValue
            }
        }
    }
    // Packs the visible x range into a ChartValue: x holds the value at the left edge and y the
    // value at the right edge. It is keyed only on offset and range, but canvasOffset, canvasSize
    // and canvasZoom are read inside derivedStateOf, so panning, zooming and resizing still update
    // it.
    val xAxisViewport = remember(xAxisOffset, minXValue.value, maxXValue.value) {
        derivedStateOf {
            ChartValue(
                x = ChartPixelCoordinate(canvasOffset.value.x).toChartValueCoordinate(
                    canvasBounds = canvasSize.value.width,
                    axisOffset = xAxisOffset,
                    minValue = minXValue.value,
                    maxValue = maxXValue.value,
                    axisFlipped = false
                ),
                y = ChartPixelCoordinate(canvasOffset.value.x + canvasSize.value.width / canvasZoom.value.x)
                    .toChartValueCoordinate(
                        canvasBounds = canvasSize.value.width,
                        axisOffset = xAxisOffset,
                        minValue = minXValue.value,
                        maxValue = maxXValue.value,
                        axisFlipped = false
                    )
            )
        }
    }

    val dataLeftAxisMinValue = data.leftAxis?.minValue
    val dataLeftAxisMaxValue = data.leftAxis?.maxValue
    val minLeftYValue = remember(dataLeftAxisMinValue, leftAxisLines) {
        derivedStateOf {
            ChartValueCoordinate(
                dataLeftAxisMinValue
                    ?: leftAxisLines.extremeValue(
                        orderedBy = LineChartData.Line.PointsOrder.Ordered.Y,
                        select = { it.y },
                        max = false
                    )?.value
                    ?: 0.0
            )
        }
    }
    // An explicit maxValue is used as given. Only a computed maximum is widened, by 1 when it
    // equals the minimum, so all points at y = 3 give a 3..4 range.
    val maxLeftYValue = remember(dataLeftAxisMaxValue, leftAxisLines) {
        derivedStateOf {
            ChartValueCoordinate(
                dataLeftAxisMaxValue
                    ?: (leftAxisLines.extremeValue(
                        orderedBy = LineChartData.Line.PointsOrder.Ordered.Y,
                        select = { it.y },
                        max = true
                    )?.value
                        ?: 1.0).let { maxValue ->
                        if (maxValue == minLeftYValue.value.value) maxValue + 1.0 else maxValue
                    }
            )
        }
    }
    // The y axis is flipped, so pixel rows grow downward while values grow upward. x gets the
    // value at the bottom edge (offset plus height divided by zoom) and y gets the value at the
    // top edge (offset.y).
    val leftYValue = remember(leftAxisYOffset, minLeftYValue.value, maxLeftYValue.value) {
        derivedStateOf {
            leftAxisYOffset?.let { axisOffset ->
                val viewportYTop =
                    canvasOffset.value.y + canvasSize.value.height / canvasZoom.value.y
                ChartValue(
                    x = ChartPixelCoordinate(viewportYTop).toChartValueCoordinate(
                        canvasBounds = canvasSize.value.height,
                        axisOffset = axisOffset,
                        minValue = minLeftYValue.value,
                        maxValue = maxLeftYValue.value,
                        axisFlipped = true
                    ),
                    y = ChartPixelCoordinate(canvasOffset.value.y).toChartValueCoordinate(
                        canvasBounds = canvasSize.value.height,
                        axisOffset = axisOffset,
                        minValue = minLeftYValue.value,
                        maxValue = maxLeftYValue.value,
                        axisFlipped = true
                    )
                )
            } ?: ChartValue(
                x = ChartValueCoordinate(1.0),
                y = ChartValueCoordinate(1.0)
            )
        }
    }

    val dataRightAxisMinValue = data.rightAxis?.minValue
    val dataRightAxisMaxValue = data.rightAxis?.maxValue
    val minRightYValue = remember(dataRightAxisMinValue, rightAxisLines) {
        derivedStateOf {
            ChartValueCoordinate(
                dataRightAxisMinValue
                    ?: rightAxisLines.extremeValue(
                        orderedBy = LineChartData.Line.PointsOrder.Ordered.Y,
                        select = { it.y },
                        max = false
                    )?.value
                    ?: 0.0
            )
        }
    }
    // Follows the same rule as the left axis: an explicit maximum is kept, and only a computed
    // maximum is widened when it equals the minimum.
    val maxRightYValue = remember(dataRightAxisMaxValue, rightAxisLines) {
        derivedStateOf {
            ChartValueCoordinate(
                dataRightAxisMaxValue
                    ?: (rightAxisLines.extremeValue(
                        orderedBy = LineChartData.Line.PointsOrder.Ordered.Y,
                        select = { it.y },
                        max = true
                    )?.value
                        ?: 1.0).let { maxValue ->
                        if (maxValue == minRightYValue.value.value) maxValue + 1.0 else maxValue
                    }
            )
        }
    }
    val rightYValue = remember(rightAxisYOffset, minRightYValue.value, maxRightYValue.value) {
        derivedStateOf {
            rightAxisYOffset?.let { axisOffset ->
                val viewportYTop =
                    canvasOffset.value.y + canvasSize.value.height / canvasZoom.value.y
                ChartValue(
                    x = ChartPixelCoordinate(viewportYTop).toChartValueCoordinate(
                        canvasBounds = canvasSize.value.height,
                        axisOffset = axisOffset,
                        minValue = minRightYValue.value,
                        maxValue = maxRightYValue.value,
                        axisFlipped = true
                    ),
                    y = ChartPixelCoordinate(canvasOffset.value.y).toChartValueCoordinate(
                        canvasBounds = canvasSize.value.height,
                        axisOffset = axisOffset,
                        minValue = minRightYValue.value,
                        maxValue = maxRightYValue.value,
                        axisFlipped = true
                    )
                )
            } ?: ChartValue(
                x = ChartValueCoordinate(1.0),
                y = ChartValueCoordinate(1.0)
            )
        }
    }

    // Maps every point of each left-axis line to canvas pixels for the current viewport. The
    // result is null when the left axis has no lines. canvasSize is read inside derivedStateOf, so
    // a resize also remaps.
    val leftAxisOffsetLines = remember(xAxisViewport.value, leftYValue.value, leftAxisLines) {
        derivedStateOf {
            xAxisViewport.value.let { xAxisContent ->
                leftYValue.value.let { leftContent ->
                    val minX = xAxisContent.x
                    val maxX = xAxisContent.y
                    val minY = leftContent.x
                    val maxY = leftContent.y
                    leftAxisLines?.map { line ->
                        LineChartData.OffsetLine(
                            offsets = line.points.map { valueCoordinate ->
                                valueCoordinate.toChartPixel(
                                    canvasSize.value,
                                    minX,
                                    maxX,
                                    minY,
                                    maxY
                                )
                            },
                            pointsOrder = line.pointsOrder,
                            tag = line.tag,
                            customization = line.customization,
                            fillCustomization = line.fillCustomization
                        )
                    }
                }
            }
        }
    }
    val rightAxisOffsetLines = remember(xAxisViewport.value, rightYValue.value, rightAxisLines) {
        derivedStateOf {
            xAxisViewport.value.let { xAxisContent ->
                rightYValue.value.let { rightContent ->
                    val minX = xAxisContent.x
                    val maxX = xAxisContent.y
                    val minY = rightContent.x
                    val maxY = rightContent.y
                    rightAxisLines?.map { line ->
                        LineChartData.OffsetLine(
                            offsets = line.points.map { valueCoordinate ->
                                valueCoordinate.toChartPixel(
                                    canvasSize.value,
                                    minX,
                                    maxX,
                                    minY,
                                    maxY
                                )
                            },
                            pointsOrder = line.pointsOrder,
                            tag = line.tag,
                            customization = line.customization,
                            fillCustomization = line.fillCustomization
                        )
                    }
                }
            }
        }
    }

    val axisLeftValue = data.leftAxis?.value
    val axisRightValue = data.rightAxis?.value
    val axisBottomValue = data.bottomAxis?.value

    // Label values span the full data range, not just the visible part. GridChartCanvas and
    // AxisColumn receive the viewport bounds to place them.
    val leftAxisValues = remember(minLeftYValue.value, maxLeftYValue.value, axisLeftValue) {
        axisLeftValue?.getValues(
            minValue = minLeftYValue.value,
            maxValue = maxLeftYValue.value
        ) ?: listOf()
    }
    val rightAxisValues = remember(minRightYValue.value, maxRightYValue.value, axisRightValue) {
        axisRightValue?.getValues(
            minValue = minRightYValue.value,
            maxValue = maxRightYValue.value
        ) ?: listOf()
    }
    val bottomAxisValues = remember(minXValue.value, maxXValue.value, axisBottomValue) {
        axisBottomValue?.getValues(
            minValue = minXValue.value,
            maxValue = maxXValue.value
        ) ?: listOf()
    }

    // Clipping switches on whenever either axis is zoomed past 1, because zoomed content would
    // otherwise draw over the axes. enforceClipToBounds forces clipping even at zoom 1.
    val zoomClipToBounds = remember(enforceClipToBounds) {
        derivedStateOf {
            enforceClipToBounds || canvasZoom.value.x > 1f || canvasZoom.value.y > 1f
        }
    }

    val clickedPoint = remember { mutableStateOf<ClickedPoint?>(null) }
    // The click is stored as a line tag plus a point index, not as pixels. It is resolved again
    // whenever the viewport changes, so the highlight follows pan and zoom. It becomes null if no
    // line has that tag or the index is out of range. If tags repeat, the first matching line
    // wins.
    val clickedPointOffset by remember(xAxisViewport.value, leftYValue.value, rightYValue.value) {
        derivedStateOf {
            clickedPoint.value?.let { clicked ->
                val offsetLines = if (clicked.isLeftAxis) leftAxisOffsetLines.value
                else rightAxisOffsetLines.value
                offsetLines
                    ?.firstOrNull { it.tag == clicked.lineTag }
                    ?.offsets
                    ?.getOrNull(clicked.index)
            }
        }
    }

    val draggedPoint = remember { mutableStateOf<ClickedPoint?>(null) }

    // Rebuilt on every viewport change so that drawOnChart and drawOnEachPoint always map values
    // with the current ranges.
    val drawHelper = remember(xAxisViewport.value, leftYValue.value, rightYValue.value) {
        LineChartDrawHelper(
            xAxisViewport = xAxisViewport.value,
            leftAxisViewport = leftYValue.value,
            rightAxisViewport = rightYValue.value
        )
    }

    Row(modifier = modifier) {
        data.leftAxis?.valueView?.let { leftValue ->
            AxisColumn(
                modifier = Modifier
                    .height(with(density) { canvasSize.value.height.toDp() })
                    .zIndex(axesZIndex),
                isLeft = true,
                values = leftAxisValues,
                minValue = leftYValue.value.x,
                maxValue = leftYValue.value.y,
                showLabels = true
            ) {
                leftAxisValues.forEach { value -> leftValue(value) }
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            GridChartCanvas(
                modifier = Modifier.fillMaxWidth().weight(1f).onSizeChanged {
                    canvasSize.value = it
                }.drawBehind {
                    // A null background draws nothing. A SolidColor goes through the color
                    // overload, and any other brush through the brush overload.
                    background?.let {
                        when (val brush = background) {
                            is SolidColor -> drawRect(color = brush.value)
                            else -> drawRect(brush = background)
                        }
                    }
                },
                leftAxis = data.leftAxis,
                rightAxis = data.rightAxis,
                bottomAxis = data.bottomAxis,
                leftMinY = leftYValue.value.x,
                leftMaxY = leftYValue.value.y,
                rightMinY = rightYValue.value.x,
                rightMaxY = rightYValue.value.y,
                minX = xAxisViewport.value.x,
                maxX = xAxisViewport.value.y,
                leftAxisValues = leftAxisValues,
                rightAxisValues = rightAxisValues,
                bottomAxisValues = bottomAxisValues,
                canvas = {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .lineChartZoom(
                                zoom = zoom,
                                canvasZoom = canvasZoom,
                                canvasOffset = canvasOffset,
                                leftAxisOffsetLines = leftAxisOffsetLines.value,
                                rightAxisOffsetLines = rightAxisOffsetLines.value,
                                xAxisViewport = xAxisViewport.value,
                                leftAxisViewport = leftYValue.value,
                                rightAxisViewport = rightYValue.value
                            )
                            .lineChartClick(
                                pointClick = pointClick,
                                clickedPoint = clickedPoint,
                                leftAxisOffsetLines = leftAxisOffsetLines.value,
                                rightAxisOffsetLines = rightAxisOffsetLines.value,
                                canvasSize = canvasSize.value,
                                xAxisViewport = xAxisViewport.value,
                                leftAxisValue = leftYValue.value,
                                rightAxisValue = rightYValue.value
                            )
                            .lineChartDrag(
                                pointDrag = pointDrag,
                                longPressDrag = pointDragAfterLongPress,
                                draggedPoint = draggedPoint,
                                leftAxisOffsetLines = leftAxisOffsetLines.value,
                                rightAxisOffsetLines = rightAxisOffsetLines.value,
                                canvasSize = canvasSize.value,
                                xAxisViewport = xAxisViewport.value,
                                leftAxisViewport = leftYValue.value,
                                rightAxisViewport = rightYValue.value
                            )
                            .drawWithContent {
                                val zoomedCoordinates = canvasZoom.value
                                val offsetCoordinates = canvasOffset.value

                                // The clip is set before scaling, so it always covers the
                                // on-screen bounds. The restore below undoes both the clip and
                                // anything drawOnChart changes.
                                drawContext.canvas.save()
                                if (zoomClipToBounds.value) {
                                    drawContext.canvas.clipRect(0f, 0f, size.width, size.height)
                                }
                                // The pivot is zero and the translate sits inside the scale, so
                                // canvasOffset is measured in unzoomed content pixels. Content
                                // pixel p lands at (p - offset) * zoom.
                                scale(
                                    scaleX = zoomedCoordinates.x, scaleY = zoomedCoordinates.y,
                                    pivot = Offset.Zero
                                ) {
                                    translate(
                                        left = offsetCoordinates.x.unaryMinus(),
                                        top = offsetCoordinates.y.unaryMinus()
                                    ) {
                                        drawContent()
                                    }
                                }
                                // Lines are drawn outside the scale and translate because their
                                // offsets already come from the viewport ranges. Scaling them
                                // again would apply zoom twice. They still sit inside the
                                // save/restore, so the clip applies.
                                drawLines(
                                    leftLines = leftAxisOffsetLines.value,
                                    rightLines = rightAxisOffsetLines.value,
                                    drawHelper = drawHelper,
                                    drawOnEachPoint = drawOnEachPoint,
                                    clickedPoint = clickedPointOffset,
                                    clipToBounds = zoomClipToBounds.value,
                                    scale = zoomedCoordinates.x,
                                    animations = animations,
                                    xAxisViewport = xAxisViewport.value,
                                    leftAxisViewport = leftYValue.value,
                                    rightAxisViewport = rightYValue.value
                                )
                                // Drawn last so it appears above the lines. It uses unscaled
                                // canvas coordinates inside the same clip.
                                drawOnChart?.invoke(this, drawHelper)
                                drawContext.canvas.restore()
                            }
                    )
                }
            )
            data.bottomAxis?.valueView?.let { valueView ->
                AxisRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .zIndex(axesZIndex),
                    values = bottomAxisValues,
                    minValue = xAxisViewport.value.x,
                    maxValue = xAxisViewport.value.y,
                    showLabels = false
                ) {
                    bottomAxisValues.forEach { value -> valueView(value) }
                }
            }
        }
        data.rightAxis?.valueView?.let { rightValue ->
            AxisColumn(
                modifier = Modifier
                    .height(with(density) { canvasSize.value.height.toDp() })
                    .zIndex(axesZIndex),
                isLeft = false,
                values = rightAxisValues,
                minValue = rightYValue.value.x,
                maxValue = rightYValue.value.y,
                showLabels = true
            ) {
                rightAxisValues.forEach { value -> rightValue(value) }
            }
        }
    }
}
