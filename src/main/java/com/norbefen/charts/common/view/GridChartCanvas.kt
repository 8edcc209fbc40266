/*
 * Draws a chart's background of grid lines and axis dividers in Compose, then places the caller's
 * content in the same box. Both overloads lay out a BoxWithConstraints holding two full-size
 * Canvases: one for grid lines at gridLinesZIndex and one for dividers at dividersZIndex, followed
 * by content(). Each axis value becomes a pixel position through toChartPixelCoordinate, using
 * that axis's own min and max values. The second overload also applies a zoom and pan to the
 * grid-line layer and feeds per-axis offsets into the conversion. Its divider layer is not
 * transformed.
 */
package com.norbefen.charts.common.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.common.model.GridChartData.Axis.XAxis
import com.norbefen.charts.common.model.GridChartData.Axis.YAxis

/**
 * The order of the visual representation:
 *
 *  [Content]
 *  [Dividers]
 *  [GridLines]
 *
 */

const val gridLinesZIndex = 10f
/**
 * The divider layer's zIndex is above the grid-line layer's, so dividers paint over grid lines
 * where they meet. Children emitted by content keep the default zIndex of 0 unless they set their
 * own, and so are placed beneath both layers.
 */
const val dividersZIndex = 20f

/**
 * Static variant with no zoom or pan. Each present axis that has gridLines gets one line per
 * selected value in its values list. Each present axis that has dividerCustomization gets one edge
 * line. A null axis, or a null member on an axis, simply skips that drawing.
 */
@Composable
fun GridChartCanvas(

    modifier: Modifier,

    leftAxis: YAxis?,
    rightAxis: YAxis?,
    bottomAxis: XAxis?,

    leftAxisMinYValue: ChartValueCoordinate,
    leftAxisMaxYValue: ChartValueCoordinate,

    rightAxisMinYValue: ChartValueCoordinate,
    rightAxisMaxYValue: ChartValueCoordinate,

    minXValue: ChartValueCoordinate,
    maxXValue: ChartValueCoordinate,

    leftAxisValues: List<ChartValueCoordinate>,
    rightAxisValues: List<ChartValueCoordinate>,
    bottomAxisValues: List<ChartValueCoordinate>,

    content: @Composable (BoxWithConstraintsScope.() -> Unit),
) {
    // BoxWithConstraints exposes the incoming constraints to content through
    // BoxWithConstraintsScope, and stacks the two canvases and the content as siblings.
    BoxWithConstraints(modifier = modifier) {

        // clipToBounds keeps strokes inside the box, including wide strokes and values that map
        // outside the min..max range.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(gridLinesZIndex)
                .clipToBounds(),
        ) {

            // Horizontal lines for the left axis, placed by leftAxisValues against
            // leftAxisMinYValue..leftAxisMaxYValue.
            leftAxis?.gridLines?.let { gridLines ->

                val gridLineThickness = gridLines.customization.thickness.toPx()

                // The start and end indexes drop the first and/or last value when those lines are
                // turned off. Example: 5 values with both flags false gives 1..3, which draws the
                // three inner lines. When the end is below the start, the Kotlin range is empty
                // and nothing is drawn. This happens with 0 values, or with 1–2 values and a flag
                // off, so no index outside the list is read.
                val startValueIndex = if (gridLines.showFirstLine) 0 else 1
                val endValueIndex = if (gridLines.showLastLine) {
                    leftAxisValues.size - 1
                } else {
                    leftAxisValues.size - 2
                }

                for (valueIndex in startValueIndex..endValueIndex) {

                    // Vertical axes pass the canvas height as chartSize with inverted = true. The
                    // returned value is used directly as the line's y in canvas pixels.
                    val yCoordinate = leftAxisValues[valueIndex].toChartPixelCoordinate(
                        chartSize = size.height,
                        minCoordinate = leftAxisMinYValue,
                        maxCoordinate = leftAxisMaxYValue,
                        inverted = true,
                    ).value

                    // Spans the full canvas width at that y; all stroke settings come from the
                    // axis's gridLines customization.
                    drawLine(
                        brush = gridLines.customization.brush,
                        start = Offset(x = 0f, y = yCoordinate),
                        end = Offset(x = size.width, y = yCoordinate),
                        strokeWidth = gridLineThickness,
                        cap = gridLines.customization.cap,
                        pathEffect = gridLines.customization.pathEffect,
                        alpha = gridLines.customization.alpha,
                        colorFilter = gridLines.customization.colorFilter,
                        blendMode = gridLines.customization.blendMode,
                    )
                }
            }

            // The right axis has its own min and max, so its lines can sit at different heights
            // from the left axis's lines when the two ranges differ.
            rightAxis?.gridLines?.let { gridLines ->

                val gridLineThickness = gridLines.customization.thickness.toPx()

                val startValueIndex = if (gridLines.showFirstLine) 0 else 1
                val endValueIndex = if (gridLines.showLastLine) {
                    rightAxisValues.size - 1
                } else {
                    rightAxisValues.size - 2
                }

                for (valueIndex in startValueIndex..endValueIndex) {

                    val yCoordinate = rightAxisValues[valueIndex].toChartPixelCoordinate(
                        chartSize = size.height,
                        minCoordinate = rightAxisMinYValue,
                        maxCoordinate = rightAxisMaxYValue,
                        inverted = true,
                    ).value

                    // Drawn from the right edge to the left. The pixels are the same as a
                    // left-to-right line, except that a dash pathEffect starts its pattern at the
                    // right edge.
                    drawLine(
                        brush = gridLines.customization.brush,
                        start = Offset(x = size.width, y = yCoordinate),
                        end = Offset(x = 0f, y = yCoordinate),
                        strokeWidth = gridLineThickness,
                        cap = gridLines.customization.cap,
                        pathEffect = gridLines.customization.pathEffect,
                        alpha = gridLines.customization.alpha,
                        colorFilter = gridLines.customization.colorFilter,
                        blendMode = gridLines.customization.blendMode,
                    )
                }
            }

            // Vertical lines for the bottom axis. These use the canvas width and
            // minXValue..maxXValue, with inverted = false.
            bottomAxis?.gridLines?.let { gridLines ->

                val gridLineThickness = gridLines.customization.thickness.toPx()

                val startValueIndex = if (gridLines.showFirstLine) 0 else 1
                val endValueIndex = if (gridLines.showLastLine) {
                    bottomAxisValues.size - 1
                } else {
                    bottomAxisValues.size - 2
                }

                for (valueIndex in startValueIndex..endValueIndex) {

                    val xCoordinate = bottomAxisValues[valueIndex].toChartPixelCoordinate(
                        chartSize = size.width,
                        minCoordinate = minXValue,
                        maxCoordinate = maxXValue,
                        inverted = false,
                    ).value

                    // Each line runs from the top edge to the bottom edge at the computed x.
                    drawLine(
                        brush = gridLines.customization.brush,
                        start = Offset(x = xCoordinate, y = 0f),
                        end = Offset(x = xCoordinate, y = size.height),
                        strokeWidth = gridLineThickness,
                        cap = gridLines.customization.cap,
                        pathEffect = gridLines.customization.pathEffect,
                        alpha = gridLines.customization.alpha,
                        colorFilter = gridLines.customization.colorFilter,
                        blendMode = gridLines.customization.blendMode,
                    )
                }
            }
        }

        // No clipping on this layer, so half of each divider's stroke, which is centred on the
        // canvas edge, may paint outside the box.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(dividersZIndex)
        ) {

            // Left divider along x = 0, drawn from the bottom to the top.
            leftAxis?.dividerCustomization?.let { dividerStyle ->

                drawLine(
                    brush = dividerStyle.brush,
                    start = Offset(x = 0f, y = size.height),
                    end = Offset(x = 0f, y = 0f),
                    strokeWidth = dividerStyle.thickness.toPx(),
                    cap = dividerStyle.cap,
                    pathEffect = dividerStyle.pathEffect,
                    alpha = dividerStyle.alpha,
                    colorFilter = dividerStyle.colorFilter,
                    blendMode = dividerStyle.blendMode,
                )
            }

            // Right divider along x = size.width, drawn from the bottom to the top.
            rightAxis?.dividerCustomization?.let { dividerStyle ->

                drawLine(
                    brush = dividerStyle.brush,
                    start = Offset(x = size.width, y = size.height),
                    end = Offset(x = size.width, y = 0f),
                    strokeWidth = dividerStyle.thickness.toPx(),
                    cap = dividerStyle.cap,
                    pathEffect = dividerStyle.pathEffect,
                    alpha = dividerStyle.alpha,
                    colorFilter = dividerStyle.colorFilter,
                    blendMode = dividerStyle.blendMode,
                )
            }

            // The cap is fixed to Square whatever the customization says. A square cap extends the
            // line by half its thickness past each end, which fills the bottom corners where it
            // meets the vertical dividers.
            bottomAxis?.dividerCustomization?.let { dividerStyle ->

                drawLine(
                    brush = dividerStyle.brush,
                    start = Offset(x = 0f, y = size.height),
                    end = Offset(x = size.width, y = size.height),
                    strokeWidth = dividerStyle.thickness.toPx(),
                    cap = StrokeCap.Square,
                    pathEffect = dividerStyle.pathEffect,
                    alpha = dividerStyle.alpha,
                    colorFilter = dividerStyle.colorFilter,
                    blendMode = dividerStyle.blendMode,
                )
            }
        }

        // Content runs in the same BoxWithConstraintsScope, so it sees the same size and
        // constraints the canvases are laid out with.
        content()
    }
}

/**
 * Zoomable variant. Grid lines are scaled by canvasZoom and shifted by canvasOffset through a
 * graphics layer. Axis and x offsets are passed to the coordinate conversion. Dividers stay fixed
 * at the box edges.
 */
@Composable
fun GridChartCanvas(

    modifier: Modifier,

    leftAxis: YAxis?,
    rightAxis: YAxis?,
    bottomAxis: XAxis?,

    xAxisOffset: Offset,

    canvasZoom: Float,
    canvasOffset: Offset,

    leftAxisMinYValue: ChartValueCoordinate,
    leftAxisMaxYValue: ChartValueCoordinate,

    rightAxisMinYValue: ChartValueCoordinate,
    rightAxisMaxYValue: ChartValueCoordinate,

    minXValue: ChartValueCoordinate,
    maxXValue: ChartValueCoordinate,

    leftAxisValues: List<ChartValueCoordinate>,
    rightAxisValues: List<ChartValueCoordinate>,
    bottomAxisValues: List<ChartValueCoordinate>,

    content: @Composable (BoxWithConstraintsScope.() -> Unit),
) {
    // Same layout as the static variant: two layered canvases, then content.
    BoxWithConstraints(modifier = modifier) {

        // clipToBounds comes before graphicsLayer, so the scaled and translated grid is clipped to
        // the untransformed layout rectangle, not to the moved layer.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(gridLinesZIndex)
                .clipToBounds()
                .graphicsLayer {
                    // The translation is the negated offset times the zoom. With transformOrigin
                    // at the top-left, a canvas x maps to x·zoom − offset.x·zoom. Example: zoom 2
                    // and offset.x 50 put x = 50 at screen 0, so canvasOffset is given in unscaled
                    // canvas pixels.
                    translationX = -canvasOffset.x * canvasZoom
                    translationY = -canvasOffset.y * canvasZoom
                    // The layer scales everything drawn in it, so grid-line thickness and dash
                    // lengths grow with the zoom as well.
                    scaleX = canvasZoom
                    scaleY = canvasZoom
                    // Scaling about (0, 0) keeps the translation formula above exact; the default
                    // centre origin would add an extra shift.
                    transformOrigin = TransformOrigin(0f, 0f)
                },
        ) {

            // Left-axis horizontal lines, as in the static variant, plus the axis's own offset.
            leftAxis?.gridLines?.let { gridLines ->

                val gridLineThickness = gridLines.customization.thickness.toPx()

                // Same index selection as the static variant: empty when end < start, and the
                // first or last value is dropped when its flag is false.
                val startValueIndex = if (gridLines.showFirstLine) 0 else 1
                val endValueIndex = if (gridLines.showLastLine) {
                    leftAxisValues.size - 1
                } else {
                    leftAxisValues.size - 2
                }

                // The axis offset is stored in density units and is converted to pixels here,
                // inside the DrawScope, before it is handed to the conversion.
                val yAxisOffset = Offset(
                    x = leftAxis.offset.x.toPx(),
                    y = leftAxis.offset.y.toPx(),
                )

                for (valueIndex in startValueIndex..endValueIndex) {

                    // The conversion receives the same height, range and inversion as before, with
                    // yAxisOffset added as an argument.
                    val yCoordinate = leftAxisValues[valueIndex].toChartPixelCoordinate(
                        chartSize = size.height,
                        minCoordinate = leftAxisMinYValue,
                        maxCoordinate = leftAxisMaxYValue,
                        offset = yAxisOffset,
                        inverted = true,
                    ).value

                    drawLine(
                        brush = gridLines.customization.brush,
                        start = Offset(x = 0f, y = yCoordinate),
                        end = Offset(x = size.width, y = yCoordinate),
                        strokeWidth = gridLineThickness,
                        cap = gridLines.customization.cap,
                        pathEffect = gridLines.customization.pathEffect,
                        alpha = gridLines.customization.alpha,
                        colorFilter = gridLines.customization.colorFilter,
                        blendMode = gridLines.customization.blendMode,
                    )
                }
            }

            // Right-axis lines use the right axis's range and its own offset, independent of the
            // left axis.
            rightAxis?.gridLines?.let { gridLines ->

                val gridLineThickness = gridLines.customization.thickness.toPx()

                val startValueIndex = if (gridLines.showFirstLine) 0 else 1
                val endValueIndex = if (gridLines.showLastLine) {
                    rightAxisValues.size - 1
                } else {
                    rightAxisValues.size - 2
                }

                // The offset is taken from rightAxis, so each vertical axis can be shifted
                // separately.
                val yAxisOffset = Offset(
                    x = rightAxis.offset.x.toPx(),
                    y = rightAxis.offset.y.toPx(),
                )

                for (valueIndex in startValueIndex..endValueIndex) {

                    val yCoordinate = rightAxisValues[valueIndex].toChartPixelCoordinate(
                        chartSize = size.height,
                        minCoordinate = rightAxisMinYValue,
                        maxCoordinate = rightAxisMaxYValue,
                        offset = yAxisOffset,
                        inverted = true,
                    ).value

                    drawLine(
                        brush = gridLines.customization.brush,
                        start = Offset(x = size.width, y = yCoordinate),
                        end = Offset(x = 0f, y = yCoordinate),
                        strokeWidth = gridLineThickness,
                        cap = gridLines.customization.cap,
                        pathEffect = gridLines.customization.pathEffect,
                        alpha = gridLines.customization.alpha,
                        colorFilter = gridLines.customization.colorFilter,
                        blendMode = gridLines.customization.blendMode,
                    )
                }
            }

            // Bottom-axis vertical lines. The offset here is the caller's xAxisOffset, already an
            // Offset in pixels, not a value read from bottomAxis.
            bottomAxis?.gridLines?.let { gridLines ->

                val gridLineThickness = gridLines.customization.thickness.toPx()

                val startValueIndex = if (gridLines.showFirstLine) 0 else 1
                val endValueIndex = if (gridLines.showLastLine) {
                    bottomAxisValues.size - 1
                } else {
                    bottomAxisValues.size - 2
                }

                for (valueIndex in startValueIndex..endValueIndex) {

                    // Width, the x range, inverted = false and xAxisOffset determine each vertical
                    // line's x before the layer's zoom and pan apply.
                    val xCoordinate = bottomAxisValues[valueIndex].toChartPixelCoordinate(
                        chartSize = size.width,
                        minCoordinate = minXValue,
                        maxCoordinate = maxXValue,
                        offset = xAxisOffset,
                        inverted = false,
                    ).value

                    drawLine(
                        brush = gridLines.customization.brush,
                        start = Offset(x = xCoordinate, y = 0f),
                        end = Offset(x = xCoordinate, y = size.height),
                        strokeWidth = gridLineThickness,
                        cap = gridLines.customization.cap,
                        pathEffect = gridLines.customization.pathEffect,
                        alpha = gridLines.customization.alpha,
                        colorFilter = gridLines.customization.colorFilter,
                        blendMode = gridLines.customization.blendMode,
                    )
                }
            }
        }

        // This layer has no graphicsLayer, so dividers neither scale nor move with canvasZoom and
        // canvasOffset. They keep their configured thickness at the edges.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(dividersZIndex)
        ) {

            // Left divider along x = 0, drawn from the top to the bottom.
            leftAxis?.dividerCustomization?.let { dividerStyle ->

                drawLine(
                    brush = dividerStyle.brush,
                    start = Offset(x = 0f, y = 0f),
                    end = Offset(x = 0f, y = size.height),
                    strokeWidth = dividerStyle.thickness.toPx(),
                    cap = dividerStyle.cap,
                    pathEffect = dividerStyle.pathEffect,
                    alpha = dividerStyle.alpha,
                    colorFilter = dividerStyle.colorFilter,
                    blendMode = dividerStyle.blendMode,
                )
            }

            // Right divider along x = size.width, drawn from the top to the bottom.
            rightAxis?.dividerCustomization?.let { dividerStyle ->

                drawLine(
                    brush = dividerStyle.brush,
                    start = Offset(x = size.width, y = 0f),
                    end = Offset(x = size.width, y = size.height),
                    strokeWidth = dividerStyle.thickness.toPx(),
                    cap = dividerStyle.cap,
                    pathEffect = dividerStyle.pathEffect,
                    alpha = dividerStyle.alpha,
                    colorFilter = dividerStyle.colorFilter,
                    blendMode = dividerStyle.blendMode,
                )
            }

            // As in the static variant, the Square cap covers the bottom corners regardless of the
            // customized cap.
            bottomAxis?.dividerCustomization?.let { dividerStyle ->

                drawLine(
                    brush = dividerStyle.brush,
                    start = Offset(x = 0f, y = size.height),
                    end = Offset(x = size.width, y = size.height),
                    strokeWidth = dividerStyle.thickness.toPx(),
                    cap = StrokeCap.Square,
                    pathEffect = dividerStyle.pathEffect,
                    alpha = dividerStyle.alpha,
                    colorFilter = dividerStyle.colorFilter,
                    blendMode = dividerStyle.blendMode,
                )
            }
        }

        // Content is emitted after the layers and is not affected by the grid layer's zoom or pan.
        content()
    }
}
