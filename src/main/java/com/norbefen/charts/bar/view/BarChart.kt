/*
 * Lays out and draws a vertical bar chart. First it derives the value range of the y axis and the
 * number of columns on the x axis. From the canvas size it then computes pixel widths and turns
 * each category's values into pixel rects (OffsetCategory), either side by side within a column or
 * stacked. Everything that depends on the canvas is keyed on canvasSize, which starts at 0×0 and
 * is set only after GridChartCanvas is measured, so the first frame is computed for an empty
 * canvas. The rects feed the drawing pass, which animates them through calculateGrowAnimatedRect.
 * They also feed press and hover detection, which writes hoveredBar and so shows the barHover view
 * over the bar.
 */
package com.norbefen.charts.bar.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex

import com.norbefen.charts.bar.animation.BarChartAnimations
import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.bar.model.TaggedOffset
import com.norbefen.charts.bar.model.TaggedOffsetEqualityPolicy
import com.norbefen.charts.common.extension.if_
import com.norbefen.charts.common.model.ChartPixel
import com.norbefen.charts.common.model.ChartPixelCoordinate
import com.norbefen.charts.common.model.ChartValue
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.common.view.AxisColumn
import com.norbefen.charts.common.view.AxisRow
import com.norbefen.charts.common.view.GridChartCanvas

import kotlin.math.abs

/**
 * Axis views sit below the canvas content, whose bar layer uses zIndex 15.
 */
private const val axesZIndex = -1f

/**
 * The vertical bar chart: HorizontalBarChart with the axes swapped. Values grow up from 0 along
 * the y axis, labelled on the left; the x axis holds one place per value index.
 */
@Composable
fun BarChart(
    modifier: Modifier,
    data: BarChartData,
    background: Brush = SolidColor(Color.Transparent),
    animations: BarChartAnimations = BarChartAnimations.None,
    barHover: BarChartData.BarHover? = null,
    drawOnEachValue: (DrawScope.(tag: Int, index: Int, rect: Rect, isNegative: Boolean) -> Unit)? = null,
) {
    // Used to convert the dp spaces, offsets and sizes below into pixels, and to size the y-axis
    // label column back in dp.
    val density = LocalDensity.current
    // Written by onSizeChanged on the canvas. Every viewport, width and pixel computation below is
    // keyed on it.
    var canvasSize by remember { mutableStateOf(IntSize(0, 0)) }

    // Converted from dp to px and recomputed when the offset or the density changes. It is zero
    // when there is no X axis.
    val xAxisOffset = remember(data.xAxis?.offset, density) {
        if (data.xAxis == null) {
            Offset.Zero
        } else {
            // The x part of the offset pads the start of the axis and the y part pads its end.
            // categoryWidth subtracts both.
            with(density) { Offset(data.xAxis.offset.x.toPx(), data.xAxis.offset.y.toPx()) }
        }
    }
    // The vertical axis has no offset.
    val yAxisOffset = remember { Offset.Zero }

    // region yAxis
    val minYValue = remember(data.yAxis.minValue) {
        // Without an explicit minimum the axis starts at 0.
        ChartValueCoordinate(data.yAxis.minValue ?: 0.0)
    }
    // The remember keys decide when a new derived state is built. Inside it, the maximum is
    // recomputed from the data it reads.
    val maxYValue by remember(
        data.yAxis.maxValue,
        data.yAxis.type,
        data.yAxis.categories,
    ) {
        derivedStateOf {
            ChartValueCoordinate(
                if (data.yAxis.maxValue != null) {
                    data.yAxis.maxValue
                } else {
                    val maxYValue = when (data.yAxis.type) {
                        is BarChartData.Type.Grouped -> {
                            // Empty categories are dropped first, because max() throws on an empty
                            // list. With no values at all the maximum falls back to 1.0. For
                            // values 4, -2, 6, 3 and 2, 5, 1, 7 the result is 7.
                            data.yAxis.categories.filter { it.values.isNotEmpty() }.maxOfOrNull {
                                it.values.max()
                            }?.value ?: 1.0
                        }

                        is BarChartData.Type.Stacked -> {
                            // A stacked column reaches the sum of every category's value at that
                            // index, so the maximum is taken over per-column sums.
                            val values = mutableListOf<ChartValueCoordinate>()
                            data.yAxis.categories.forEach { category ->
                                category.values.forEachIndexed { index, value ->
                                    if (values.lastIndex < index) {
                                        // The first category that reaches an index starts that
                                        // column's sum, and later categories add to it. For
                                        // categories [3, 5, 2, 4], [2, 1, 4, 3] and [1, 2, 1, 2]
                                        // the sums are [6, 8, 7, 9], so the maximum is 9.
                                        values.add(value)
                                    } else {
                                        values[index] += value
                                    }
                                }
                            }
                            values.maxOfOrNull { it.value } ?: 1.0
                        }
                    }

                    // Keeps the value range from having zero length.
                    if (maxYValue == minYValue.value) {
                        // With all values 0 and no explicit minimum, min and max are both 0, and
                        // the axis becomes 0 to 1.
                        maxYValue.plus(1.0)
                    } else {
                        maxYValue
                    }
                }
            )
        }
    }
    // Maps the canvas edges back to values, giving the visible value range as (x = bottom, y =
    // top).
    val yAxisViewport = remember(
        canvasSize.height,
        minYValue,
        maxYValue,
    ) {
        // Pixel y grows downward, so the conversion is called with inverted true, and the canvas's
        // bottom row (pixel = height) gives the lower value.
        val yAxisViewportMinValue = ChartPixelCoordinate(canvasSize.height.toFloat()).toChartValueCoordinate(
            canvasSize.height,
            yAxisOffset,
            minYValue,
            maxYValue,
            true,
        )
        val yAxisViewportMaxValue = ChartPixelCoordinate(0f).toChartValueCoordinate(
            canvasSize.height,
            yAxisOffset,
            minYValue,
            maxYValue,
            true,
        )
        ChartValue(
            x = yAxisViewportMinValue,
            y = yAxisViewportMaxValue,
        )
    }
    // With the example tick generator and a range of 0 to 10, this yields 0, 2.5, 5, 7.5 and 10.
    // These values feed both the grid lines and the left labels.
    val yAxisValues = remember(minYValue, maxYValue, data.yAxis.value) {
        data.yAxis.value.getValues(minYValue, maxYValue)
    }
    // endregion yAxis

    // region xAxis
    val categoriesSpace = remember(data.yAxis.type.categoriesSpace, density) {
        with(density) { data.yAxis.type.categoriesSpace.toPx() }
    }
    // Columns are counted from 0, so value index i lies in the span i to i + 1 of the x axis.
    val minXValue = remember { ChartValueCoordinate(0.0) }
    // There is one column per value index, so the longest category sets the column count.
    val maxXValue by remember(data.yAxis.categories) {
        // For four categories of lengths 4, 4, 3 and 0, there are 4 columns. Shorter categories
        // leave their trailing columns without a bar.
        derivedStateOf {
            ChartValueCoordinate(
                (data.yAxis.categories.filter { it.values.isNotEmpty() }
                    .maxOfOrNull { it.values.size } ?: 0).toDouble()
            )
        }
    }
    // Converts both canvas edges with the axis offset, so the grid's x range accounts for the
    // padding at either end.
    val xAxisViewport = remember(
        canvasSize.width,
        xAxisOffset,
        maxXValue,
    ) {
        val xAxisViewportMinValue = ChartPixelCoordinate(0f).toChartValueCoordinate(
            canvasSize.width,
            xAxisOffset,
            minXValue,
            maxXValue,
            false,
        )
        val xAxisViewportMaxValue = ChartPixelCoordinate(canvasSize.width.toFloat()).toChartValueCoordinate(
            canvasSize.width,
            xAxisOffset,
            minXValue,
            maxXValue,
            false,
        )
        ChartValue(
            x = xAxisViewportMinValue,
            y = xAxisViewportMaxValue,
        )
    }
    // Width of one column: the axis length, minus the offsets at both ends and the gaps between
    // columns, split evenly.
    val categoryWidth = remember(
        canvasSize.width,
        maxXValue,
        xAxisOffset,
        categoriesSpace,
    ) {
        // The column count is turned into a Float so the widths below can be fractional pixels.
        val valuesNumber = maxXValue.value.toFloat()
        // For a 400 px canvas with no offset, 4 columns and a 16 px gap, the width is (400 - 3 ×
        // 16) / 4 = 88 px.
        val axisLength = canvasSize.width - xAxisOffset.x
        (axisLength - xAxisOffset.y - (valuesNumber - 1) * categoriesSpace) / valuesNumber
    }
    // Ticks sit at column centres: half a column in, then one column plus gap per step, one per
    // column.
    val xAxisValues = remember(
        canvasSize.width,
        maxXValue,
        xAxisOffset,
        categoriesSpace,
        categoryWidth,
    ) {
        val viewportOffset = ChartPixelCoordinate(xAxisOffset.x + categoryWidth / 2).toChartValueCoordinate(
            canvasSize.width,
            xAxisOffset,
            minXValue,
            maxXValue,
            false,
        )
        // The pixel pitch of one column plus its gap, expressed in axis values.
        val valueSize = ChartPixelCoordinate(xAxisOffset.x + categoryWidth + categoriesSpace).toChartValueCoordinate(
            canvasSize.width,
            xAxisOffset,
            minXValue,
            maxXValue,
            false,
        )
        (minXValue.value.toInt()..<maxXValue.value.toInt()).map {
            // There is one tick per column, starting at the first column's centre and advancing
            // one pitch per column index.
            ChartValueCoordinate(viewportOffset.value + valueSize.value * it)
        }
    }
    // In grouped mode each category gets one bar per column, with barsSpace between them. Stacked
    // bars fill the whole column.
    val barWidth by remember(
        categoryWidth,
        data.yAxis.type,
        data.yAxis.categories,
    ) {
        derivedStateOf {
            when (val yAxisType = data.yAxis.type) {
                is BarChartData.Type.Grouped -> {
                    // For a column width of 88 px, two categories and 2 px between bars, each bar
                    // is (88 - 2) / 2 = 43 px wide.
                    val barsSpace = with(density) { yAxisType.barsSpace.toPx() }
                    val categoriesNumber = data.yAxis.categories.size
                    val categorySpace = barsSpace * (categoriesNumber - 1)

                    (categoryWidth - categorySpace) / categoriesNumber
                }

                is BarChartData.Type.Stacked -> categoryWidth
            }
        }
    }
    // endregion xAxis

    val offsetCategoriesState = remember(
        data.yAxis.categories,
        barWidth,
        yAxisViewport,
        categoriesSpace,
        categoryWidth,
    ) {
        // Reads canvasSize and yAxisViewport directly, so the rects follow the latest layout
        // whenever the remember keys bring in a new viewport.
        derivedStateOf {
            val offsetCategories = mutableListOf<BarChartData.OffsetCategory>()
            // The stacked branch reads categories[0], so an empty category list has to return
            // before it.
            if (data.yAxis.categories.isEmpty()) return@derivedStateOf offsetCategories

            // Pixel of value 0, where unstacked bars and the first stacked category begin.
            val baseValueYPixel = ChartValueCoordinate(0.0).toChartPixelCoordinate(
                canvasSize.height,
                yAxisOffset,
                yAxisViewport.x,
                yAxisViewport.y,
                true,
            ).value
            when (val yAxisType = data.yAxis.type) {
                is BarChartData.Type.Grouped -> {
                    // Converted here as well as in barWidth, because the x position of each bar
                    // adds the same gap.
                    val barsSpace = with(density) { yAxisType.barsSpace.toPx() }
                    // This index is the category's position in the list. It picks the bar's slot
                    // inside every column.
                    data.yAxis.categories.forEachIndexed { index, category ->
                        val offsets = mutableListOf<BarChartData.OffsetCategory.Offset>()
                        // In grouped mode the category index shifts the bar within its column,
                        // and the value index below picks the column.
                        val categoryXPixel =
                            xAxisOffset.x + index * (barWidth + barsSpace)

                        // This index shadows the category index and is the value index, which
                        // picks the column. With bars of 43 px, a gap of 2 px, columns of 88 px
                        // and a 16 px column gap, category 1 at value 2 starts at 1 × 45 + 2 × 104
                        // = 253 px past the start offset.
                        category.values.forEachIndexed { index, value ->
                            val valueXPixel = categoryXPixel + index * (categoryWidth + categoriesSpace)

                            val valueYPixel = value.toChartPixelCoordinate(
                                canvasSize.height,
                                yAxisOffset,
                                yAxisViewport.x,
                                yAxisViewport.y,
                                true,
                            ).value

                            // A positive bar's top is its value pixel, a negative bar's top is
                            // the baseline, so abs() gives its height.
                            val isNegative = value.value < 0.0
                            val valueYStartPixel = if (isNegative) baseValueYPixel else valueYPixel

                            // The height is the pixel distance between the value and zero, so bars
                            // of -2 and 2 have the same height on opposite sides of the baseline.
                            offsets.add(
                                BarChartData.OffsetCategory.Offset(
                                    topLeft = ChartPixel(
                                        Offset(valueXPixel, valueYStartPixel)
                                    ),
                                    size = Size(
                                        width = barWidth,
                                        height = abs(baseValueYPixel - valueYPixel)
                                    ),
                                    isNegative = isNegative,
                                )
                            )
                        }
                        // Each category keeps its tag and customization, so drawing and hit
                        // testing can report and style it without looking back at the data.
                        offsetCategories.add(
                            BarChartData.OffsetCategory(
                                offsets = offsets,
                                tag = category.tag,
                                customization = category.customization,
                            )
                        )
                    }
                }

                is BarChartData.Type.Stacked -> {
                    val offsets = mutableListOf<BarChartData.OffsetCategory.Offset>()
                    // The first category stacks directly on the zero baseline, and mainValues
                    // holds the running stack total per column.
                    val mainCategory = data.yAxis.categories[0]
                    // A copy of the first category's values becomes the running total of each
                    // column. Mutating it leaves the chart data untouched.
                    val mainValues = mainCategory.values.toMutableList()
                    // The first category's bar in each column spans from the zero baseline to its
                    // own value.
                    mainValues.forEachIndexed { index, value ->
                        val valueXPixel = xAxisOffset.x + index * (categoryWidth + categoriesSpace)

                        val valueYPixel = value.toChartPixelCoordinate(
                            canvasSize.height,
                            yAxisOffset,
                            yAxisViewport.x,
                            yAxisViewport.y,
                            true,
                        ).value

                        // Stacked bars are always flagged non-negative, so their corner radii are
                        // never swapped.
                        offsets.add(
                            BarChartData.OffsetCategory.Offset(
                                topLeft = ChartPixel(Offset(valueXPixel, valueYPixel)),
                                size = Size(
                                    width = barWidth,
                                    height = abs(baseValueYPixel - valueYPixel)
                                ),
                                isNegative = false,
                            )
                        )
                    }
                    offsetCategories.add(
                        BarChartData.OffsetCategory(
                            offsets = offsets,
                            tag = mainCategory.tag,
                            customization = mainCategory.customization,
                        )
                    )

                    // Each later category adds a segment that runs from the column's running total
                    // before it to the total after it.
                    for (index in 1 until data.yAxis.categories.size) {
                        val offsets = mutableListOf<BarChartData.OffsetCategory.Offset>()
                        val category = data.yAxis.categories[index]
                        // This index shadows the loop's category index and is the value index,
                        // which picks the column.
                        category.values.forEachIndexed { index, newValue ->
                            val previousValue = if (index in mainValues.indices) {
                                mainValues[index]
                            } else {
                                ChartValueCoordinate(0.0)
                            }

                            // In the first column of [3, ...], [2, ...] and [1, ...], the second
                            // category's segment spans 3 to 5 and the third's spans 5 to 6.
                            val mainValue = previousValue + newValue
                            // Extends the running totals when this category is longer than every
                            // category before it.
                            if (mainValues.lastIndex < index) {
                                mainValues.add(mainValue)
                            } else {
                                mainValues[index] = mainValue
                            }

                            val valueXPixel = xAxisOffset.x + index * (categoryWidth + categoriesSpace)

                            val mainValueYPixel = mainValue.toChartPixelCoordinate(
                                canvasSize.height,
                                yAxisOffset,
                                yAxisViewport.x,
                                yAxisViewport.y,
                                true,
                            ).value
                            val previousValueYPixel = previousValue.toChartPixelCoordinate(
                                canvasSize.height,
                                yAxisOffset,
                                yAxisViewport.x,
                                yAxisViewport.y,
                                true,
                            ).value

                            // The top edge is the new total's pixel, and the height is the
                            // distance down to the previous total's pixel.
                            offsets.add(
                                BarChartData.OffsetCategory.Offset(
                                    topLeft = ChartPixel(Offset(valueXPixel, mainValueYPixel)),
                                    size = Size(
                                        width = barWidth,
                                        height = abs(previousValueYPixel - mainValueYPixel)
                                    ),
                                    isNegative = false,
                                )
                            )
                        }
                        offsetCategories.add(
                            BarChartData.OffsetCategory(
                                offsets = offsets,
                                tag = category.tag,
                                customization = category.customization
                            )
                        )
                    }
                }
            }

            offsetCategories
        }
    }
    // The value is read for drawing and press handling. The state object itself goes to the hover
    // handler.
    val offsetCategories by offsetCategoriesState

    // Writes that TaggedOffsetEqualityPolicy judges equal to the current value do not trigger
    // recomposition.
    val hoveredBarState = remember { mutableStateOf<TaggedOffset?>(null, TaggedOffsetEqualityPolicy) }
    // Written by the press handler below and by the hover handler, and read to decide whether the
    // hover view is shown.
    var hoveredBar by hoveredBarState
    // Mouse hover shows the view as a press does, and leaving the canvas hides it.
    val hoverHandler = remember(data, offsetCategoriesState) {
        // Receives the state objects, not their current values, so it can read the latest rects
        // and write the hovered bar.
        BarChartHoverHandler(data, offsetCategoriesState, hoveredBarState)
    }

    // The y-axis labels sit to the left of a column that holds the canvas and, under it, the
    // x-axis labels.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Labels are laid out over the canvas height converted back to dp, and inverted true puts
        // the higher values at the top, matching the canvas.
        data.yAxis.valueView?.let { valueView ->
            AxisColumn(
                Modifier
                    .height(with(density) { canvasSize.height.toDp() })
                    .zIndex(axesZIndex),
                leftAxis = true,
                values = yAxisValues,
                minYValue = yAxisViewport.x,
                maxYValue = yAxisViewport.y,
                inverted = true,
                content = { yAxisValues.forEach { valueView(it) } }
            )
        }

        // Weight 1 gives the canvas column all width that the label column leaves.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The chart has no right axis, so that side gets a placeholder range of 0 to 1 and no
            // values.
            GridChartCanvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .onSizeChanged { canvasSize = it }
                    .drawBehind {
                        // The background fills the canvas behind the grid and the bars.
                        drawRect(background)
                    },
                leftAxis = data.yAxis,
                rightAxis = null,
                bottomAxis = data.xAxis,
                leftAxisMinYValue = yAxisViewport.x,
                leftAxisMaxYValue = yAxisViewport.y,
                rightAxisMinYValue = ChartValueCoordinate(0.0),
                rightAxisMaxYValue = ChartValueCoordinate(1.0),
                minXValue = xAxisViewport.x,
                maxXValue = xAxisViewport.y,
                leftAxisValues = yAxisValues,
                rightAxisValues = emptyList(),
                bottomAxisValues = xAxisValues,
                content = {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .zIndex(15f)
                            .clipToBounds()
                            .if_(
                                barHover != null,
                                Modifier.pointerInput(canvasSize, offsetCategories) {
                                    // A press on no bar sets hoveredBar to null, which hides the
                                    // hover view.
                                    detectTapGestures(
                                        onPress = { position ->
                                            hoveredBar = offsetCategories.firstNotNullOfOrNull { category ->
                                                category.offsets.withIndex().firstOrNull { (_, offset) ->
                                                    Rect(offset.topLeft.offset, offset.size).contains(position)
                                                }?.let { (index, offset) ->
                                                    TaggedOffset(category.tag, index, offset)
                                                }
                                            }
                                        }
                                    )
                                }
                            )
                            .if_(
                                barHover != null,
                                Modifier.pointerInput(hoverHandler, block = hoverHandler)
                            )
                            .drawWithCache {
                                // The path is created once per draw cache and refilled for every
                                // category on every frame, so drawing allocates no new path.
                                val path = Path()
                                // The baseline is recomputed at draw time from the same canvas
                                // height and viewport that the rects were built from.
                                onDrawWithContent {
                                    val baseValueYPixel = ChartValueCoordinate(0.0).toChartPixelCoordinate(
                                        canvasSize.height,
                                        yAxisOffset,
                                        yAxisViewport.x,
                                        yAxisViewport.y,
                                        true,
                                    ).value

                                    // Each bar's rect goes through the growth animation before it
                                    // is rounded and added to the category's path.
                                    offsetCategories.forEachIndexed { categoryIndex, category ->
                                        category.offsets.forEachIndexed { offsetIndex, offset ->
                                            val rect = calculateGrowAnimatedRect(
                                                animations = animations,
                                                offset = offset,
                                                baseValueYPixel = baseValueYPixel,
                                                offsetIndex = offsetIndex,
                                                categoryIndex = categoryIndex,
                                                offsetCategories = offsetCategories,
                                                yAxisType = data.yAxis.type,
                                            )

                                            // For a negative bar the top and bottom radii are
                                            // swapped, so its rounding mirrors that of a positive
                                            // bar vertically.
                                            path.addRoundRect(
                                                RoundRect(
                                                    rect = rect,
                                                    topLeft = if (offset.isNegative) {
                                                        category.customization.bottomLeftCornerRadius
                                                    } else {
                                                        category.customization.topLeftCornerRadius
                                                    }.toCornerRadius(this),
                                                    topRight = if (offset.isNegative) {
                                                        category.customization.bottomRightCornerRadius
                                                    } else {
                                                        category.customization.topRightCornerRadius
                                                    }.toCornerRadius(this),
                                                    bottomLeft = if (offset.isNegative) {
                                                        category.customization.topLeftCornerRadius
                                                    } else {
                                                        category.customization.bottomLeftCornerRadius
                                                    }.toCornerRadius(this),
                                                    bottomRight = if (offset.isNegative) {
                                                        category.customization.topRightCornerRadius
                                                    } else {
                                                        category.customization.bottomRightCornerRadius
                                                    }.toCornerRadius(this),
                                                )
                                            )
                                        }
                                        // All bars of a category are drawn with its brush in a
                                        // single call, and the reset keeps the next category
                                        // from redrawing them.
                                        drawPath(
                                            path,
                                            category.customization.brush,
                                            alpha = category.customization.alpha,
                                            style = Fill,
                                            colorFilter = category.customization.colorFilter,
                                            blendMode = category.customization.blendMode,
                                        )
                                        path.reset()
                                    }

                                    // Runs after every category's bars are filled, with the same
                                    // animated rect that was drawn.
                                    drawOnEachValue?.let {
                                        // Computes the same animated rect again, so the callback
                                        // sees exactly the rect that was filled.
                                        offsetCategories.forEachIndexed { categoryIndex, category ->
                                            category.offsets.forEachIndexed { offsetIndex, offset ->
                                                val rect = calculateGrowAnimatedRect(
                                                    animations = animations,
                                                    offset = offset,
                                                    baseValueYPixel = baseValueYPixel,
                                                    offsetIndex = offsetIndex,
                                                    categoryIndex = categoryIndex,
                                                    offsetCategories = offsetCategories,
                                                    yAxisType = data.yAxis.type,
                                                )

                                                // The DrawScope is passed as the receiver, so the
                                                // callback draws on the same canvas above the bars.
                                                drawOnEachValue.invoke(
                                                    this,
                                                    /* tag = */ category.tag,
                                                    /* index = */ offsetIndex,
                                                    /* rect = */ rect,
                                                    /* isNegative = */ offset.isNegative
                                                )
                                            }
                                        }
                                    }

                                    // Drawn last, so the hover view appears above the bars.
                                    drawContent()
                                }
                            }
                    ) {
                        // The hover box exists only while a bar is hovered or pressed, so clearing
                        // hoveredBar removes it from composition.
                        if (barHover != null && hoveredBar != null) {
                            // The size starts at zero, so the first placement uses a zero view
                            // size until onSizeChanged reports the measured size.
                            var viewSize by remember { mutableStateOf(IntSize.Zero) }
                            Box(
                                modifier = Modifier
                                    .onSizeChanged { viewSize = it }
                                    .offset {
                                        // Falls back to the canvas origin if the hovered bar is
                                        // cleared before this box leaves composition.
                                        hoveredBar?.let {
                                            barHover.getViewOffset(
                                                this,
                                                canvasSize,
                                                viewSize,
                                                it.offset,
                                            )
                                        } ?: IntOffset.Zero
                                    }
                            ) {
                                // The view gets the category tag and the bar's value index, the
                                // same pair that TaggedOffsetEqualityPolicy compares.
                                barHover.view(hoveredBar!!.tag, hoveredBar!!.offsetIndex)
                            }
                        }
                    }
                }
            )

            // The x labels receive a column index, not a value: one label per tick, in column
            // order.
            data.xAxis?.valueView?.let { valueView ->
                AxisRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .zIndex(axesZIndex),
                    values = xAxisValues,
                    minXValue = xAxisViewport.x,
                    maxXValue = xAxisViewport.y,
                    inverted = false,
                    content = {
                        xAxisValues.indices.forEach {
                            valueView(it)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Returns the rect to draw for one bar at the current growth progress. Without a growth animation
 * this is the bar's final rect.
 */
private fun calculateGrowAnimatedRect(
    animations: BarChartAnimations,
    offset: BarChartData.OffsetCategory.Offset,
    baseValueYPixel: Float,
    offsetIndex: Int,
    categoryIndex: Int,
    offsetCategories: List<BarChartData.OffsetCategory>,
    yAxisType: BarChartData.Type,
): Rect = if (animations.growth == null) {
    // Without growth every bar is drawn at its final position and size.
    Rect(
        offset = offset.topLeft.offset,
        size = offset.size,
    )
} else {
    when (yAxisType) {
        is BarChartData.Type.Grouped -> animations.growth.getRect(offset)

        is BarChartData.Type.Stacked -> {
            // A stacked bar's top is found by starting at the baseline and rising by the scaled
            // heights of every category up to and including this one in the same column. getOrNull
            // skips categories too short to reach it. At growth 0.5 with heights 60 and 40 on a
            // 300 px baseline, the second bar's top is 300 - 30 - 20 = 250 and its height is 20,
            // so it sits on the first bar, which spans 270 to 300.
            var topY = baseValueYPixel
            for (i in 0..categoryIndex) {
                val previousOffset = offsetCategories[i].offsets.getOrNull(offsetIndex)
                // This range includes categoryIndex, so the bar's own scaled height is
                // subtracted too, and the stack rises from the baseline.
                previousOffset?.let { topY -= it.size.height * animations.growth.value }
            }

            // Only the vertical extent grows. The bar's x and width stay at their final values
            // throughout the animation.
            Rect(
                offset = Offset(offset.topLeft.x.value, topY),
                size = Size(
                    width = offset.size.width,
                    height = offset.size.height * animations.growth.value,
                ),
            )
        }
    }
}
