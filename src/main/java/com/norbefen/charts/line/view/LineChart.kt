/*
 * Renders a line chart in Compose with optional left, right and bottom axes. LineChart takes each
 * axis's value range from explicit axis bounds or, failing those, from the line points. It turns
 * the shared pan offset, zoom factor and measured canvas size into visible viewports and maps
 * every point to a pixel offset within them. LineChartCanvasContent layers pointer input for zoom,
 * point click, drag and drag after long press on one box, then draws strokes, fills and per-point
 * callbacks each frame, applying the reveal clip and growth animation. Canvas size, pan, zoom,
 * clicked point and dragged point live in MutableState holders created in LineChart and handed
 * down, so handlers, derived states and draw code read the same values.
 */
package com.norbefen.charts.line.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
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
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import com.norbefen.charts.common.extension.if_
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import com.norbefen.charts.common.model.ChartPixel
import androidx.compose.ui.util.fastForEach
import com.norbefen.charts.line.model.DraggedPoint

/**
 * Applied through zIndex to the left and right axis label columns and the bottom label row, so
 * they draw beneath siblings in the same parent that keep the default z index of 0.
 */
private const val axesZIndex = -1f

/**
 * Given to the box whose draw modifier paints the lines, so inside the grid canvas it draws above
 * any sibling with a lower z index.
 */
const val linesZIndex = 30f

/**
 * Lays out an optional left axis label column, a center column with the grid canvas above an
 * optional bottom label row, and an optional right axis label column. Pan and zoom state narrows
 * the value ranges to the visible viewports that place the points, labels and grid. A null
 * background draws nothing, and null animations are treated as LineChartAnimations.None.
 */
@Composable
fun LineChart(
    modifier: Modifier,
    data: LineChartData,
    background: Brush? = SolidColor(Color.Transparent),
    enforceClipToBounds: Boolean = false,
    zoom: Zoom? = null,
    animations: LineChartAnimations? = LineChartAnimations.None,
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

    // Read once here and passed to the canvas content and its handlers; it also converts the Dp
    // axis offsets and the canvas height used by the axis columns.
    val density = LocalDensity.current

    // Measured pixel size of the grid canvas, written by its onSizeChanged; it is IntSize.Zero
    // until the first layout, so viewports and pixel offsets computed before then use a zero-sized
    // chart.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    // Zoom factor per axis, starting unzoomed at 1 on both. The viewports divide the canvas size
    // by it, so a factor of 2 shows half of the range on that axis.
    val canvasZoom = remember { mutableStateOf(Offset(1f, 1f)) }
    // Pan offset in pixels: x is the pixel taken as the left edge of the view and y the top edge.
    // This and canvasZoom go to the zoom and drag handlers as holders and are read inside derived
    // states, so changes reach the viewports without new remember keys.
    val canvasOffset = remember { mutableStateOf(Offset.Zero) }

    // Smallest or largest coordinate over the lines that have points; a line ordered by the
    // requested axis uses its first or last point, any other line is scanned in full.
    fun List<LineChartData.Line>?.extremeValue(
        orderedBy: LineChartData.Line.PointsOrder,
        select: (ChartValue) -> ChartValueCoordinate,
        max: Boolean
    ): ChartValueCoordinate? {
        // A null list gives null at once. Lines without points are dropped, so if every line is
        // empty the list is empty and the min or max below comes out null, which callers treat
        // like no lines. Example for smallest x: an unordered line with x values 1, 3, 2 gives 1,
        // a line ordered by X starting at 0 gives 0, and the result is 0.
        val values = this
            ?.filter { it.points.isNotEmpty() }
            ?.map { line ->
                if (line.pointsOrder == orderedBy) {
                    // Takes the end points on trust: a line flagged as ordered along this axis is
                    // expected to ascend, so its first point is its minimum and its last its
                    // maximum without a scan.
                    select(if (max) line.points.last() else line.points.first())
                } else {
                    if (max) line.points.maxOf(select) else line.points.minOf(select)
                }
            }
            ?: return null
        // Values are compared as ChartValueCoordinate, so minOrNull and maxOrNull rely on that
        // type's ordering.
        return if (max) values.maxOrNull() else values.minOrNull()
    }

    // Axis offsets are kept in Dp in the data and converted here. A density change recomputes the
    // pixel value. The result is null when there is no left axis, and leftAxisYViewport then falls back
    // to its placeholder.
    val leftAxisOffset = data.leftAxis?.offset
    // Keyed on the Dp offset and the density, so the conversion reruns only when one of them
    // changes.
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
    // Null when there is no right axis, which makes rightAxisYViewport use its placeholder.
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
    // The x axis offset is not optional, so unlike the two axis offsets above this value is never
    // null.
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

    // These plain reads serve as remember keys below, so the ranges are recomputed when the bounds
    // or line lists differ by equality from the previous composition.
    val dataBottomAxisMinValue = data.bottomAxis?.minValue
    val dataBottomAxisMaxValue = data.bottomAxis?.maxValue
    val leftAxisLines = data.leftAxis?.lines
    val rightAxisLines = data.rightAxis?.lines

    // An explicit bottom axis minimum wins; otherwise the smallest x over the left and right lines
    // is used, with end points for lines ordered by X.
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

                // Falls back to whichever side has points, and to 0.0 when neither has. Example:
                // left lines start at x 2 and there are no right lines, so the minimum is 2.
                when {
                    leftMin == null -> rightMin ?: ChartValueCoordinate(0.0)
                    rightMin == null -> leftMin
                    else -> minOf(leftMin, rightMin)
                }
            }
        }
    }
    // Mirrors minXValue with a default of 1.0. Because it reads minXValue.value, the derived state
    // also follows the minimum.
    val maxXValue = remember(dataBottomAxisMaxValue, leftAxisLines, rightAxisLines) {
        derivedStateOf {
            // The trailing let binds to run, not to the whole elvis expression, so only a computed
            // maximum is raised by 1 when it equals the minimum: a single point at x 5 gives the
            // range 5..6, while an explicit bottom maximum is used as given.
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

                // Example: left lines reach x 8 and right lines x 12, so the maximum is 12; with
                // no points on either side it is 1.0.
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
    // Visible x range as a ChartValue whose x field is the value at the left edge and whose y
    // field is the value at the right edge, canvasOffset.x + width / zoom.x. With width 1000, zoom
    // 2 and pan 250, pixels 250 and 750 are converted against the unzoomed width and the full
    // range. Pan, zoom and size are read inside derivedStateOf, so they update it without
    // recreating it.
    val xAxisViewport = remember(xAxisOffset, minXValue.value, maxXValue.value) {
        derivedStateOf {
            ChartValue(
                x = ChartPixelCoordinate(canvasOffset.value.x).toChartValueCoordinate(
                    chartSize = canvasSize.value.width,
                    offset = xAxisOffset,
                    minCoordinate = minXValue.value,
                    maxCoordinate = maxXValue.value,
                    inverted = false
                ),
                y = ChartPixelCoordinate(canvasOffset.value.x + canvasSize.value.width / canvasZoom.value.x)
                    .toChartValueCoordinate(
                        chartSize = canvasSize.value.width,
                        offset = xAxisOffset,
                        minCoordinate = minXValue.value,
                        maxCoordinate = maxXValue.value,
                        inverted = false
                    )
            )
        }
    }

    val dataLeftAxisMinValue = data.leftAxis?.minValue
    val dataLeftAxisMaxValue = data.leftAxis?.maxValue
    // Explicit left minimum, else the smallest y over the left lines with end points for lines
    // ordered by Y, else 0.0.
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
    // As for x, the raise by 1.0 sits inside the parentheses after the elvis, so only a computed
    // maximum equal to the minimum is raised: left points all at y 3 give the range 3..4, while an
    // explicit maximum is kept.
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
    // Visible left y range. Pixel y grows downward, so the conversion is inverted: the x field
    // holds the value at the bottom edge, offset.y + height / zoom.y, and the y field the value at
    // the top edge, offset.y. Example: height 600, zoom 3, pan 100 gives pixel 300 at the bottom
    // and 100 at the top. Without a left axis both fields are 1.0.
    val leftAxisYViewport = remember(leftAxisYOffset, minLeftYValue.value, maxLeftYValue.value) {
        derivedStateOf {
            leftAxisYOffset?.let { axisOffset ->
                val viewportYTop =
                    canvasOffset.value.y + canvasSize.value.height / canvasZoom.value.y
                ChartValue(
                    x = ChartPixelCoordinate(viewportYTop).toChartValueCoordinate(
                        chartSize = canvasSize.value.height,
                        offset = axisOffset,
                        minCoordinate = minLeftYValue.value,
                        maxCoordinate = maxLeftYValue.value,
                        inverted = true
                    ),
                    y = ChartPixelCoordinate(canvasOffset.value.y).toChartValueCoordinate(
                        chartSize = canvasSize.value.height,
                        offset = axisOffset,
                        minCoordinate = minLeftYValue.value,
                        maxCoordinate = maxLeftYValue.value,
                        inverted = true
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
    // Right axis counterpart of minLeftYValue, scanning only the right lines.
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
    // Right axis counterpart of maxLeftYValue, with the same raise by 1.0 for a computed maximum
    // equal to the minimum.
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
    // Same inversion as leftAxisYViewport, using the right axis offset and range; the (1.0, 1.0)
    // placeholder applies when there is no right axis.
    val rightAxisYViewport = remember(rightAxisYOffset, minRightYValue.value, maxRightYValue.value) {
        derivedStateOf {
            rightAxisYOffset?.let { axisOffset ->
                val viewportYTop =
                    canvasOffset.value.y + canvasSize.value.height / canvasZoom.value.y
                ChartValue(
                    x = ChartPixelCoordinate(viewportYTop).toChartValueCoordinate(
                        chartSize = canvasSize.value.height,
                        offset = axisOffset,
                        minCoordinate = minRightYValue.value,
                        maxCoordinate = maxRightYValue.value,
                        inverted = true
                    ),
                    y = ChartPixelCoordinate(canvasOffset.value.y).toChartValueCoordinate(
                        chartSize = canvasSize.value.height,
                        offset = axisOffset,
                        minCoordinate = minRightYValue.value,
                        maxCoordinate = maxRightYValue.value,
                        inverted = true
                    )
                )
            } ?: ChartValue(
                x = ChartValueCoordinate(1.0),
                y = ChartValueCoordinate(1.0)
            )
        }
    }

    // Pixel offsets of every left line under the current viewports: x uses the shared x viewport,
    // y the left one, and each point is placed by toChartPixel within the measured canvas size.
    // Tag, order and customizations carry over unchanged; the result is null when the left axis
    // has no lines.
    val leftAxisOffsetLines = remember(xAxisViewport.value, leftAxisYViewport.value, leftAxisLines) {
        derivedStateOf {
            xAxisViewport.value.let { xAxisContent ->
                leftAxisYViewport.value.let { leftContent ->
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
                                ).offset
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
    // Right lines share the x viewport but are placed against the right y viewport, so the two
    // sides can use different y scales.
    val rightAxisOffsetLines = remember(xAxisViewport.value, rightAxisYViewport.value, rightAxisLines) {
        derivedStateOf {
            xAxisViewport.value.let { xAxisContent ->
                rightAxisYViewport.value.let { rightContent ->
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
                                ).offset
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

    // Label value providers; an axis without one yields an empty label list below.
    val axisLeftValue = data.leftAxis?.value
    val axisRightValue = data.rightAxis?.value
    val axisBottomValue = data.bottomAxis?.value

    // Label values come from the full data range, not the visible viewport. Panning or zooming
    // changes only the viewport passed alongside them to the axis views, not this list.
    val leftAxisValues = remember(minLeftYValue.value, maxLeftYValue.value, axisLeftValue) {
        axisLeftValue?.getValues(
            minValue = minLeftYValue.value,
            maxValue = maxLeftYValue.value
        ) ?: listOf()
    }
    // Same as leftAxisValues, over the right axis range.
    val rightAxisValues = remember(minRightYValue.value, maxRightYValue.value, axisRightValue) {
        axisRightValue?.getValues(
            minValue = minRightYValue.value,
            maxValue = maxRightYValue.value
        ) ?: listOf()
    }
    // Bottom labels span the full x range from minXValue to maxXValue.
    val bottomAxisValues = remember(minXValue.value, maxXValue.value, axisBottomValue) {
        axisBottomValue?.getValues(
            minValue = minXValue.value,
            maxValue = maxXValue.value
        ) ?: listOf()
    }

    // Clipping turns on when forced or when either zoom factor exceeds 1; zoom is read inside the
    // derived state, so zooming updates it without a new remember.
    val zoomClipToBounds = remember(enforceClipToBounds) {
        derivedStateOf {
            enforceClipToBounds || canvasZoom.value.x > 1f || canvasZoom.value.y > 1f
        }
    }

    // Holds a line tag, a point index and which axis the line belongs to; null means no popup. It
    // is handed to the click handler as a MutableState.
    val clickedPoint = remember { mutableStateOf<ClickedPoint?>(null) }
    // Resolves the clicked point to its current pixel offset in the matching side's lines, so the
    // popup follows the point as pan and zoom move it. The first line whose tag matches is used;
    // with no such line or an index past its end the result is null and the popup is hidden.
    val clickedPointOffset = remember(xAxisViewport.value, leftAxisYViewport.value, rightAxisYViewport.value, leftAxisOffsetLines, rightAxisOffsetLines) {
        derivedStateOf {
            clickedPoint.value?.let { clicked ->
                val offsetLines = if (clicked.isLeftAxis) leftAxisOffsetLines.value
                else rightAxisOffsetLines.value
                offsetLines
                    ?.firstOrNull { it.tag == clicked.lineTag }
                    ?.offsets
                    ?.getOrNull(clicked.index)
                    ?.let { ChartPixel(it) }
            }
        }
    }

    // One holder shared by both drag handlers; this composable only passes it down.
    val draggedPoint = remember { mutableStateOf<DraggedPoint?>(null) }

    // Rebuilt on any viewport change so drawOnChart and drawOnEachPoint get the visible ranges.
    // Reading viewport values here and in the other remember keys makes LineChart recompose on
    // every pan or zoom step.
    val drawHelper = remember(xAxisViewport.value, leftAxisYViewport.value, rightAxisYViewport.value) {
        LineChartDrawHelper(
            xAxisViewport = xAxisViewport.value,
            leftAxisViewport = leftAxisYViewport.value,
            rightAxisViewport = rightAxisYViewport.value
        )
    }

    // The canvas column takes the width left by the axis columns, which are composed only when
    // their axis has a valueView.
    Row(modifier = modifier) {
        // Sized to the canvas height in Dp so labels line up with the grid; before the first
        // measure that height is zero. It gets the viewport as its range, while its values span
        // the full range.
        data.leftAxis?.valueView?.let { leftValue ->
            AxisColumn(
                modifier = Modifier
                    .height(with(density) { canvasSize.value.height.toDp() })
                    .zIndex(axesZIndex),
                leftAxis = true,
                values = leftAxisValues,
                minYValue = leftAxisYViewport.value.x,
                maxYValue = leftAxisYViewport.value.y,
                inverted = true
            ) {
                // One label composable per value, in list order.
                leftAxisValues.forEach { value -> leftValue(value) }
            }
        }
        // The canvas gets weight 1 inside this column, so it takes the height left after the
        // bottom label row.
        Column(modifier = Modifier.weight(1f)) {
            GridChartCanvas(
                modifier = Modifier.fillMaxWidth().weight(1f).onSizeChanged {
                    // Writing the size invalidates everything that reads canvasSize: the
                    // viewports, the pixel lines and the axis column heights.
                    canvasSize.value = it
                }.drawBehind {
                    // A null background draws nothing; a SolidColor is drawn with its color and
                    // any other brush as a brush, behind the grid canvas content.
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
                leftAxisMinYValue = leftAxisYViewport.value.x,
                leftAxisMaxYValue = leftAxisYViewport.value.y,
                rightAxisMinYValue = rightAxisYViewport.value.x,
                rightAxisMaxYValue = rightAxisYViewport.value.y,
                minXValue = xAxisViewport.value.x,
                maxXValue = xAxisViewport.value.y,
                leftAxisValues = leftAxisValues,
                rightAxisValues = rightAxisValues,
                bottomAxisValues = bottomAxisValues,
                content = {
                    LineChartCanvasContent(
                        data = data,
                        canvasSize = canvasSize,
                        density = density,
                        zoom = zoom,
                        pointClick = pointClick,
                        pointDrag = pointDrag,
                        pointDragAfterLongPress = pointDragAfterLongPress,
                        canvasOffset = canvasOffset,
                        canvasZoom = canvasZoom,
                        // The pointer handlers outlive recompositions, so they get holders that stay
                        // the same and always hold the latest viewports and lines.
                        xAxisViewport = rememberUpdatedState(xAxisViewport.value),
                        leftAxisYViewport = rememberUpdatedState(leftAxisYViewport.value),
                        rightAxisYViewport = rememberUpdatedState(rightAxisYViewport.value),
                        animations = animations ?: LineChartAnimations.None,
                        drawOnChart = drawOnChart,
                        drawOnEachPoint = drawOnEachPoint,
                        clipToBounds = zoomClipToBounds,
                        drawHelper = drawHelper,
                        leftOffsetLines = rememberUpdatedState(leftAxisOffsetLines.value),
                        rightOffsetLines = rememberUpdatedState(rightAxisOffsetLines.value),
                        clickedPoint = clickedPoint,
                        clickedPointOffset = clickedPointOffset,
                        draggedPoint = draggedPoint
                    )
                }
            )
            // Composed only when the bottom axis has a valueView; its x range is the x viewport.
            data.bottomAxis?.valueView?.let { valueView ->
                AxisRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .zIndex(axesZIndex),
                    values = bottomAxisValues,
                    minXValue = xAxisViewport.value.x,
                    maxXValue = xAxisViewport.value.y,
                    inverted = false
                ) {
                    // One label per bottom value, in list order.
                    bottomAxisValues.forEach { value -> valueView(value) }
                }
            }
        }
        // Mirrors the left column with leftAxis = false and the right axis values and viewport.
        data.rightAxis?.valueView?.let { rightValue ->
            AxisColumn(
                modifier = Modifier
                    .height(with(density) { canvasSize.value.height.toDp() })
                    .zIndex(axesZIndex),
                leftAxis = false,
                values = rightAxisValues,
                minYValue = rightAxisYViewport.value.x,
                maxYValue = rightAxisYViewport.value.y,
                inverted = true
            ) {
                // One label per right value, in list order.
                rightAxisValues.forEach { value -> rightValue(value) }
            }
        }
    }
}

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
    canvasZoom: MutableState<Offset>,

    xAxisViewport: State<ChartValue>,
    leftAxisYViewport: State<ChartValue>,
    rightAxisYViewport: State<ChartValue>,
    animations: LineChartAnimations,
    drawOnChart: (DrawScope.(drawHelper: LineChartDrawHelper) -> Unit)?,
    drawOnEachPoint: (DrawScope.(
        drawHelper: LineChartDrawHelper,
        lineIndex: Int,
        pointIndex: Int,
        point: Offset,
        depth: Float
    ) -> Unit)?,

    clipToBounds: State<Boolean>,
    drawHelper: LineChartDrawHelper,
    leftOffsetLines: State<List<LineChartData.OffsetLine>?>,
    rightOffsetLines: State<List<LineChartData.OffsetLine>?>,
    clickedPoint: MutableState<ClickedPoint?>,
    clickedPointOffset: State<ChartPixel?>,
    draggedPoint: MutableState<DraggedPoint?>
) {
    // Base modifier: fill the content area, lift the lines above lower siblings, and clip when
    // clipToBounds holds. Reading clipToBounds.value here recomposes this content when clipping
    // turns on or off.
    var modifier = Modifier
        .fillMaxSize()
        .zIndex(linesZIndex)
        .if_(
            clipToBounds.value,
            Modifier.clipToBounds()
        )

    // zoom on canvas
    val scrollHandler = remember(zoom) {
        // Remembered per zoom configuration and given the same pan and zoom holders that feed the
        // viewports.
        LineChartZoomHandler(
            zoom = zoom,
            canvasOffset = canvasOffset,
            canvasZoom = canvasZoom
        )
    }
    // pointerInput cancels and restarts its block when a key changes; the handler is remembered on
    // zoom too, so both keys change together.
    modifier = modifier.if_(
        zoom != null,
        Modifier.pointerInput(zoom, scrollHandler)
    )

    // click point
    val pointClickKeys = arrayOf(
        xAxisViewport.value,
        leftAxisYViewport.value,
        rightAxisYViewport.value
    )
    // Keyed on holders from rememberUpdatedState, which keep their identity across recompositions,
    // so the handler is rebuilt only for a new pointClick or density and sees the latest lines
    // through the holders. clickedPoint is handed to it as a MutableState.
    val clickHandler = remember(
        leftOffsetLines,
        pointClick,
        density,
        rightOffsetLines
    ) {
        LineChartPointClickHandler(
            leftOffsetLines = leftOffsetLines,
            pointClick = pointClick,
            density = density,
            rightOffsetLines = rightOffsetLines,
            clickedPoint = clickedPoint
        )
    }
    // The keys are the viewport values, so every pan or zoom step that moves a viewport cancels
    // and restarts the click detection.
    modifier = modifier.if_(
        pointClick != null,
        Modifier.pointerInput(
            *pointClickKeys,
            block = clickHandler
        )
    )


    // drag point
    val pointDragKeys = arrayOf(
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
    // pointDragKeys.
    val dragHandler = remember(
        pointDrag,
        leftOffsetLines,
        density,
        rightOffsetLines,
        xAxisViewport,
        leftAxisYViewport,
        rightAxisYViewport
    ) {
        // Unlike the click handler, this one also gets the pan offset and zoom holders and the
        // viewport holders, which stay the same objects while their values change.
        LineChartDragHandler(
            pointDrag = pointDrag,
            leftOffsetLines = leftOffsetLines,
            chartDensity = density,
            rightOffsetLines = rightOffsetLines,
            draggedPoint = draggedPoint,
            xAxisViewport = xAxisViewport,
            leftAxisYViewport = leftAxisYViewport,
            rightAxisYViewport = rightAxisYViewport,
            canvasOffset = canvasOffset,
            canvasZoom = canvasZoom
        )
    }
    // The condition includes zoom != null as well as pointDrag != null. Its keys are axis offsets
    // and explicit bounds, not viewports, so panning does not restart this block.
    modifier = modifier.if_(
        zoom != null || pointDrag != null,
        Modifier.pointerInput(
            *pointDragKeys,
            block = dragHandler
        )
    )

    // drag point after long press
    val pointDragAfterLongPressKeys = arrayOf(
        data.xAxisOffset,
        data.leftAxis?.minValue,
        data.leftAxis?.maxValue,
        data.rightAxis?.minValue,
        data.rightAxis?.maxValue,
        data.bottomAxis?.minValue,
        data.bottomAxis?.maxValue
    )
    // Remembered like dragHandler, but the constructor takes its arguments by position in this
    // order and receives no pan offset or zoom holder.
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
    // Restarted only by the x offset and the axis min and max values in pointDragAfterLongPressKeys.
    modifier = modifier.if_(
        pointDragAfterLongPress != null,
        Modifier.pointerInput(
            *pointDragAfterLongPressKeys,
            block = dragAfterLongPressHandler
        )
    )

    // draws the chart content
    // Modifiers apply in the order they are chained: zoom, click, drag, then drag after long
    // press, with drawing last.
    modifier = modifier.lineChartDrawWithCache(
        drawOnChart,
        drawHelper,
        animations,
        density,
        leftOffsetLines,
        drawOnEachPoint,
        rightOffsetLines
    )

    // Hosts the clicked-point popup; TopStart alignment puts the popup at the top-left corner
    // before its offset modifier moves it.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The popup needs a click configuration, a clicked point and a pixel offset that still
        // resolves; a tag no longer present or an index out of range hides it.
        if (
            pointClick != null
            && clickedPoint.value != null
            && clickedPointOffset.value != null
        ) {
            // Remembered inside the condition, so it restarts at zero each time the popup enters
            // composition; placement can use a zero size until onSizeChanged reports the measured
            // one.
            val viewSize = remember { mutableStateOf(IntSize.Zero) }
            val clickedPointPopup = Modifier.clickedPointViewPosition(
                pointClick,
                canvasSize,
                viewSize,
                clickedPointOffset
            )

            Box(
                modifier = clickedPointPopup,
                contentAlignment = Alignment.TopStart
            ) {
                // The popup view receives the line tag and point index; the condition above read
                // clickedPoint.value as non-null in this same pass.
                pointClick.view(
                    clickedPoint.value!!.lineTag,
                    clickedPoint.value!!.index
                )
            }
        }
    }
}

/**
 * Builds the draw modifier for the lines. The callbacks are typed as plain functions whose first
 * parameter is the scope, which accepts the receiver lambdas the caller passes. Each frame draws
 * drawOnChart, then the left lines, then the right lines, then the box content, and for each line
 * its stroke, optional fill and per-point callback in that order.
 */
private fun Modifier.lineChartDrawWithCache(
    drawOnChart: ((ContentDrawScope, LineChartDrawHelper) -> Unit)?,
    drawHelper: LineChartDrawHelper,
    animations: LineChartAnimations,
    density: Density,
    leftOffsetLines: State<List<LineChartData.OffsetLine>?>,
    drawOnEachPoint: ((DrawScope, LineChartDrawHelper, tag: Int, pointIndex: Int, origin: Offset, currentY: Float) -> Unit)?,
    rightOffsetLines: State<List<LineChartData.OffsetLine>?>
) = drawWithCache {
    // One Path per cache is reused for every line on every frame; it is reset after each line, and
    // without that reset segments would pile up across lines and frames.
    val dirtyLinePath = Path()
    // Runs every frame, so animation progress and the line holders are read fresh on each draw.
    onDrawWithContent {
        // Either may be null, meaning that animation is not applied.
        val revealProgress = animations.reveal
        val growthProgress = animations.growth

        // Drawn before the lines, so the lines paint over whatever it draws.
        drawOnChart?.invoke(this, drawHelper)

        val clipRectLeft: Float
        val clipRectTop: Float
        val clipRectRight: Float
        val clipRectBottom: Float
        if (revealProgress != null) {
            // The clip rectangle starts left of and above the canvas by the padding, and its right
            // edge sweeps with progress. Example: width 400 and 10 dp of horizontal padding at
            // density 2 give left −20 and, at progress 0.5, right (20 + 400) × 0.5 = 210.
            clipRectLeft = -with(density) { revealProgress.rectHorizontalPadding.toPx() }
            clipRectRight = (-clipRectLeft + size.width) * (revealProgress.value)
            clipRectTop = -with(density) { revealProgress.rectVerticalPadding.toPx() }
            // The bottom reaches below the canvas by the same vertical padding that the top
            // reaches above it.
            clipRectBottom = -clipRectTop + size.height
        } else {
            // Kotlin needs every val assigned on both paths; the clip below runs only when
            // revealProgress is non-null, so these zeros never reach clipRect.
            clipRectLeft = 0f
            clipRectTop = 0f
            clipRectRight = 0f
            clipRectBottom = 0f
        }

        // Lines are only clipped while the reveal animation is still running
        val isClipEnabled = revealProgress != null && revealProgress.value < 1f
        // Intersect keeps drawing inside the rectangle only, hiding the part of each line not yet
        // revealed.
        val clipOperation = ClipOp.Intersect

        if (isClipEnabled) {
            // The save here and the restore in finally keep the clip from reaching drawContent or
            // later frames, even if a callback throws.
            val originalDrawSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.clipRect(
                    clipRectLeft, clipRectTop, clipRectRight, clipRectBottom, clipOperation
                )
                // Left lines go first, so right axis lines paint over them where they cross.
                leftOffsetLines.value?.forEach { offsetLine ->

                    offsetLine.offsets.forEachIndexed { i, offset ->
                        // While growing, points rise from the bottom edge to their final height
                        val animatedOffsetY = growthProgress?.let {
                            // Example: height 300, final y 100 and growth 0.25 give 300 + (100 −
                            // 300) × 0.25 = 250; at growth 0 every point sits on the bottom edge.
                            val startY = this.size.height
                            val finalY = offset.y
                            startY + (finalY - startY) * growthProgress.animatable.value
                        } ?: offset.y

                        // The first point opens the subpath; a line with no offsets leaves the
                        // path empty, so the stroke draws nothing and the fill is skipped.
                        if (i == 0) {
                            dirtyLinePath.moveTo(offset.x, animatedOffsetY)
                        } else {
                            dirtyLinePath.lineTo(offset.x, animatedOffsetY)
                        }

                    }
                    // Stroke width is the line's Dp thickness converted with the draw scope's
                    // density.
                    drawPath(
                        path = dirtyLinePath,
                        brush = offsetLine.customization.brush,
                        alpha = offsetLine.customization.alpha,
                        style = Stroke(
                            width = offsetLine.customization.thickness.toPx(),
                            miter = offsetLine.customization.miter,
                            cap = offsetLine.customization.cap,
                            join = offsetLine.customization.join,
                            pathEffect = offsetLine.customization.pathEffect
                        ),
                        colorFilter = offsetLine.customization.colorFilter,
                        blendMode = offsetLine.customization.blendMode
                    )

                    // The fill reuses the stroked path and closes it down to the bottom edge at
                    // the last and first x, so it covers the area beneath the animated line. It is
                    // drawn after the stroke and paints over it where they overlap.
                    offsetLine.fillCustomization?.let { fillCustomization ->
                        if (offsetLine.offsets.isNotEmpty()) {
                            dirtyLinePath.lineTo(offsetLine.offsets.last().x, size.height)
                            dirtyLinePath.lineTo(offsetLine.offsets.first().x, size.height)
                            dirtyLinePath.close()
                            drawPath(
                                path = dirtyLinePath,
                                brush = fillCustomization.brush,
                                alpha = fillCustomization.alpha,
                                style = Fill,
                                colorFilter = fillCustomization.colorFilter,
                                blendMode = fillCustomization.blendMode
                            )
                        }
                    }
                    // Clears the path before the next line starts.
                    dirtyLinePath.reset()

                    // The callback gets the unanimated point as its offset and the animated y as
                    // its last argument, with the line's tag in the lineIndex position.
                    drawOnEachPoint?.let { drawing ->
                        offsetLine.offsets.forEachIndexed { index, offset ->
                            val animatedOffsetY = growthProgress?.let {
                                val startY = this.size.height
                                val finalY = offset.y
                                startY + (finalY - startY) * growthProgress.animatable.value
                            } ?: offset.y

                            drawing.invoke(
                                this,
                                drawHelper,
                                offsetLine.tag,
                                index,
                                Offset(offset.x, offset.y),
                                animatedOffsetY
                            )
                        }
                    }
                }

                // Same steps as the left lines, over the right lines.
                rightOffsetLines.value?.forEach { offsetLine ->

                    offsetLine.offsets.forEachIndexed { i, offset ->
                        val animatedOffsetY = growthProgress?.let {
                            val startY = this.size.height
                            val finalY = offset.y
                            startY + (finalY - startY) * growthProgress.animatable.value
                        } ?: offset.y

                        if (i == 0) {
                            dirtyLinePath.moveTo(offset.x, animatedOffsetY)
                        } else {
                            dirtyLinePath.lineTo(offset.x, animatedOffsetY)
                        }

                    }
                    drawPath(
                        path = dirtyLinePath,
                        brush = offsetLine.customization.brush,
                        alpha = offsetLine.customization.alpha,
                        style = Stroke(
                            width = offsetLine.customization.thickness.toPx(),
                            miter = offsetLine.customization.miter,
                            cap = offsetLine.customization.cap,
                            join = offsetLine.customization.join,
                            pathEffect = offsetLine.customization.pathEffect
                        ),
                        colorFilter = offsetLine.customization.colorFilter,
                        blendMode = offsetLine.customization.blendMode
                    )

                    offsetLine.fillCustomization?.let { fillCustomization ->
                        if (offsetLine.offsets.isNotEmpty()) {
                            dirtyLinePath.lineTo(offsetLine.offsets.last().x, size.height)
                            dirtyLinePath.lineTo(offsetLine.offsets.first().x, size.height)
                            dirtyLinePath.close()
                            drawPath(
                                path = dirtyLinePath,
                                brush = fillCustomization.brush,
                                alpha = fillCustomization.alpha,
                                style = Fill,
                                colorFilter = fillCustomization.colorFilter,
                                blendMode = fillCustomization.blendMode
                            )
                        }
                    }
                    dirtyLinePath.reset()

                    drawOnEachPoint?.let { drawing ->
                        offsetLine.offsets.forEachIndexed { index, offset ->
                            val animatedOffsetY = growthProgress?.let {
                                val startY = this.size.height
                                val finalY = offset.y
                                startY + (finalY - startY) * growthProgress.animatable.value
                            } ?: offset.y

                            drawing.invoke(
                                this,
                                drawHelper,
                                offsetLine.tag,
                                index,
                                Offset(offset.x, offset.y),
                                animatedOffsetY
                            )
                        }
                    }
                }

            } finally {
                // Undoes the clip and puts back the saved draw size before anything else is drawn.
                drawContext.canvas.restore()
                drawContext.size = originalDrawSize
            }
        } else {
            // Without a running reveal, meaning no reveal animation or one at progress 1 or more,
            // the same per-line steps run with no clip.
            leftOffsetLines.value?.forEach { offsetLine ->

                offsetLine.offsets.forEachIndexed { i, offset ->
                    val animatedOffsetY = growthProgress?.let {
                        val startY = this.size.height
                        val finalY = offset.y
                        startY + (finalY - startY) * growthProgress.animatable.value
                    } ?: offset.y

                    if (i == 0) {
                        dirtyLinePath.moveTo(offset.x, animatedOffsetY)
                    } else {
                        dirtyLinePath.lineTo(offset.x, animatedOffsetY)
                    }

                }
                drawPath(
                    path = dirtyLinePath,
                    brush = offsetLine.customization.brush,
                    alpha = offsetLine.customization.alpha,
                    style = Stroke(
                        width = offsetLine.customization.thickness.toPx(),
                        miter = offsetLine.customization.miter,
                        cap = offsetLine.customization.cap,
                        join = offsetLine.customization.join,
                        pathEffect = offsetLine.customization.pathEffect
                    ),
                    colorFilter = offsetLine.customization.colorFilter,
                    blendMode = offsetLine.customization.blendMode
                )
                offsetLine.fillCustomization?.let { fillCustomization ->
                    if (offsetLine.offsets.isNotEmpty()) {
                        dirtyLinePath.lineTo(offsetLine.offsets.last().x, size.height)
                        dirtyLinePath.lineTo(offsetLine.offsets.first().x, size.height)
                        dirtyLinePath.close()
                        drawPath(
                            path = dirtyLinePath,
                            brush = fillCustomization.brush,
                            alpha = fillCustomization.alpha,
                            style = Fill,
                            colorFilter = fillCustomization.colorFilter,
                            blendMode = fillCustomization.blendMode
                        )
                    }
                }
                dirtyLinePath.reset()

                drawOnEachPoint?.let { drawing ->
                    offsetLine.offsets.forEachIndexed { index, offset ->
                        val animatedOffsetY = growthProgress?.let {
                            val startY = this.size.height
                            val finalY = offset.y
                            startY + (finalY - startY) * growthProgress.animatable.value
                        } ?: offset.y

                        drawing.invoke(
                            this,
                            drawHelper,
                            offsetLine.tag,
                            index,
                            Offset(offset.x, offset.y),
                            animatedOffsetY
                        )
                    }
                }
            }

            // Right lines, drawn after the left ones as in the clipped branch.
            rightOffsetLines.value?.forEach { offsetLine ->

                offsetLine.offsets.forEachIndexed { i, offset ->
                    val animatedOffsetY = growthProgress?.let {
                        val startY = this.size.height
                        val finalY = offset.y
                        startY + (finalY - startY) * growthProgress.animatable.value
                    } ?: offset.y

                    if (i == 0) {
                        dirtyLinePath.moveTo(offset.x, animatedOffsetY)
                    } else {
                        dirtyLinePath.lineTo(offset.x, animatedOffsetY)
                    }

                }
                drawPath(
                    path = dirtyLinePath,
                    brush = offsetLine.customization.brush,
                    alpha = offsetLine.customization.alpha,
                    style = Stroke(
                        width = offsetLine.customization.thickness.toPx(),
                        miter = offsetLine.customization.miter,
                        cap = offsetLine.customization.cap,
                        join = offsetLine.customization.join,
                        pathEffect = offsetLine.customization.pathEffect
                    ),
                    colorFilter = offsetLine.customization.colorFilter,
                    blendMode = offsetLine.customization.blendMode
                )

                offsetLine.fillCustomization?.let { fillCustomization ->
                    if (offsetLine.offsets.isNotEmpty()) {
                        dirtyLinePath.lineTo(offsetLine.offsets.last().x, size.height)
                        dirtyLinePath.lineTo(offsetLine.offsets.first().x, size.height)
                        dirtyLinePath.close()
                        drawPath(
                            path = dirtyLinePath,
                            brush = fillCustomization.brush,
                            alpha = fillCustomization.alpha,
                            style = Fill,
                            colorFilter = fillCustomization.colorFilter,
                            blendMode = fillCustomization.blendMode
                        )
                    }
                }
                dirtyLinePath.reset()

                drawOnEachPoint?.let { drawing ->
                    offsetLine.offsets.forEachIndexed { index, offset ->
                        val animatedOffsetY = growthProgress?.let {
                            val startY = this.size.height
                            val finalY = offset.y
                            startY + (finalY - startY) * growthProgress.animatable.value
                        } ?: offset.y

                        drawing.invoke(
                            this,
                            drawHelper,
                            offsetLine.tag,
                            index,
                            Offset(offset.x, offset.y),
                            animatedOffsetY
                        )
                    }
                }
            }
        }

        // Box content, including the popup, is drawn last and outside the reveal clip, above the
        // lines.
        drawContent()
    }
}

// Tracks the size of the clicked point view and places it at the clicked point
private fun Modifier.clickedPointViewPosition(
    pointClick: LineChartData.PointClick,
    canvasSize: MutableState<IntSize>,
    viewSize: MutableState<IntSize>,
    clickedPointOffset: State<ChartPixel?>
) = onSizeChanged { viewSize.value = it }
    .offset {
        // Runs in the placement phase, so a new clicked pixel or popup size moves the popup
        // without recomposition. getViewOffset gets the density scope, the canvas size, the
        // popup's measured size and the clicked pixel, and returns the shift applied to the popup.
        pointClick.getViewOffset(
            this,
            canvasSize.value,
            viewSize.value,
            clickedPointOffset.value!!
        )
    }

/**
 * Thin accessors over the holders: each reads or writes .value, so a read inside composition, a
 * derived state or a draw or placement lambda is tracked the same as a direct read.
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

/**
 * Public, unlike the size accessors, so code outside this file can read and set the zoom holder.
 */
fun readCanvasZoom(canvasZoom: MutableState<Offset>): Offset {
    return canvasZoom.value
}

fun writeCanvasZoom(canvasZoom: MutableState<Offset>, offset: Offset) {
    canvasZoom.value = offset
}

/**
 * Public accessors for the pan offset holder, in the same form as the zoom ones.
 */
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

/**
 * Public readers for the viewports and offset lines return whatever value the holder has at the
 * moment of the call.
 */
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

fun readLeftOffsetLines(leftOffsetLines: State<List<LineChartData.OffsetLine>?>): List<LineChartData.OffsetLine>? {
    return leftOffsetLines.value
}

fun readRightOffsetLines(rightOffsetLines: State<List<LineChartData.OffsetLine>?>): List<LineChartData.OffsetLine>? {
    return rightOffsetLines.value
}

private fun readClipToBounds(clipToBounds: State<Boolean>): Boolean {
    return clipToBounds.value
}

private fun readClickedPoint(clickedPoint: MutableState<ClickedPoint>): ClickedPoint {
    return clickedPoint.value
}

/**
 * Passing null clears the clicked point.
 */
fun writeClickedPoint(clickedPoint: MutableState<ClickedPoint?>, point: ClickedPoint?) {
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
    xAxisOffset: Offset,
    canvasOffset: MutableState<Offset>,
    canvasSize: MutableState<IntSize>,
    minXValue: State<ChartValueCoordinate>,
    maxXValue: State<ChartValueCoordinate>,
    canvasZoom: MutableState<Offset>
): ChartValue {
    // Left edge of the view comes from the pan offset alone.
    val x =
        ChartPixelCoordinate(readCanvasOffset(canvasOffset).x)
            .toChartValueCoordinate(
                readCanvasSize(canvasSize).width,
                xAxisOffset,
                readMinXValue(minXValue),
                readMaxXValue(maxXValue),
                inverted = false
            )

    // Right edge: the pan offset plus the width seen at the current zoom, converted with the same
    // arguments as the left edge; the same formula xAxisViewport uses in LineChart.
    val maxX =
        ChartPixelCoordinate(readCanvasOffset(canvasOffset).x +
                readCanvasSize(canvasSize).width / readCanvasZoom(canvasZoom).x)
            .toChartValueCoordinate(
                readCanvasSize(canvasSize).width,
                xAxisOffset,
                readMinXValue(minXValue),
                readMaxXValue(maxXValue),
                inverted = false
            )

    // Packed with the left-edge value in x and the right-edge value in y, the min-then-max layout
    // the viewports use.
    return ChartValue(x, maxX)
}

/**
 * True when either zoom factor differs from 1, so zooming out below 1 counts too, or when clipping
 * is forced.
 */
private fun needsClipToBounds(
    enforceClipToBounds: Boolean,
    canvasZoom: MutableState<Offset>
): Boolean {
    return readCanvasZoom(canvasZoom).x != 1f ||
        readCanvasZoom(canvasZoom).y != 1f ||
        enforceClipToBounds
}

/**
 * Emits content once per value, in list order; fastForEach loops by index without an iterator.
 */
@Composable
private fun LeftAxisLabels(
    leftAxisValues: List<ChartValueCoordinate>,
    content: @Composable (ChartValueCoordinate) -> Unit
) {
    leftAxisValues.fastForEach { leftAxisValue ->
        content(leftAxisValue)
    }
}

/**
 * Stores the measured size through writeCanvasSize.
 */
private fun onCanvasSizeChanged(
    canvasSize: MutableState<IntSize>,
    size: IntSize
) {
    writeCanvasSize(canvasSize, size)
}

/**
 * drawRect with only a brush fills the whole draw area from the top-left corner.
 */
private fun DrawScope.drawBackground(
    background: Brush
) {
    drawRect(background)
}

// Emits one label per bottom axis value, in list order.
@Composable
private fun drawBottomAxisValues(
    bottomAxisValues: List<ChartValueCoordinate>,
    drawLabel: @Composable (value: Double) -> Unit
){

    // Labels receive the raw Double rather than the ChartValueCoordinate wrapper.
    bottomAxisValues.fastForEach { bottomAxisValue ->
        drawLabel(bottomAxisValue.value)
    }
}

// Emits one label per right axis value, in list order.
@Composable
private fun drawRightAxisValues(
    rightAxisValues: List<ChartValueCoordinate>,
    drawLabel: @Composable (value: Double) -> Unit
){

    // As for the bottom axis, each label gets the raw Double.
    rightAxisValues.fastForEach { rightAxisValue ->
        drawLabel(rightAxisValue.value)
    }
}
