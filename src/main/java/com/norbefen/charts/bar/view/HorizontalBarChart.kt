/*
 * Draws a horizontal bar chart in Compose. Each data category is a series with one value per row,
 * rows run top to bottom, and bar length follows the bottom value axis, which runs right to left
 * when the Y axis is on the right. The composable first derives the value range, row height and
 * bar height from the data and the measured canvas size. It then turns every value into a pixel
 * rectangle and keeps the result in a derived state list. The cached draw pass, the press hit test
 * and the hover handler all read that list, and both input paths write the shared hovered-bar
 * state that controls the floating hover view. calculateGrowAnimatedRect scales the stored
 * rectangles at draw time for the growth animation and leaves the list unchanged.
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

import com.norbefen.charts.bar.animation.HorizontalBarChartAnimations
import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.bar.model.HorizontalBarChartData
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
 * A negative z-index places the axis label views below siblings with the default z-index in the
 * same parent.
 */
private const val axesZIndex = -1f

/**
 * Lays out optional Y axis labels, the grid canvas with its bars and optional bottom axis labels
 * in one row. A non-null barHover turns on press and hover handling and the floating view.
 * drawOnEachValue runs once per bar after all bars are filled, with the category tag, the bar's
 * index in that category, the drawn rectangle and the negative flag.
 */
@Composable
fun HorizontalBarChart(
    modifier: Modifier,
    data: HorizontalBarChartData,
    background: Brush = SolidColor(Color.Transparent),
    animations: HorizontalBarChartAnimations = HorizontalBarChartAnimations.None,
    barHover: BarChartData.BarHover? = null,
    drawOnEachValue: (DrawScope.(tag: Int, index: Int, rect: Rect, isNegative: Boolean) -> Unit)? = null,
) {
    // Used to turn the dp settings of the axes and bar spacing into pixels.
    val density = LocalDensity.current
    // Starts at 0x0 and is set by onSizeChanged on the canvas, so the first frame lays out against
    // an empty canvas. Every remembered value keyed on it is recomputed once the real size
    // arrives.
    var canvasSize by remember { mutableStateOf(IntSize(0, 0)) }

    // Converts the Y axis offset from dp to px. Its x part is the gap before the first row, and
    // its y part is taken off the far end of the axis in categoryHeight. Both are zero without a Y
    // axis.
    val yAxisOffset = remember(data.yAxis?.offset, density) {
        if (data.yAxis == null) {
            Offset.Zero
        } else {
            with(density) { Offset(data.yAxis.offset.x.toPx(), data.yAxis.offset.y.toPx()) }
        }
    }
    // The value axis has no offset, and this zero is passed to every value/pixel conversion along
    // X.
    val xAxisOffset = remember { Offset.Zero }

    // region xAxis
    val minXValue = remember(data.bottomAxis.minValue) {
        // A null minimum starts the value axis at 0.
        ChartValueCoordinate(data.bottomAxis.minValue ?: 0.0)
    }
    // Without an explicit maximum, Grouped uses the largest single value and Stacked the largest
    // per-row sum across categories, with 1.0 when there are no values. A computed maximum equal
    // to the minimum is raised by one so the range has width: all values 0 with minimum 0 gives
    // maximum 1.
    val maxXValue by remember(
        data.bottomAxis.maxValue,
        data.bottomAxis.type,
        data.bottomAxis.categories,
    ) {
        derivedStateOf {
            ChartValueCoordinate(
                if (data.bottomAxis.maxValue != null) {
                    data.bottomAxis.maxValue
                } else {
                    val maxXValue = when (data.bottomAxis.type) {
                        is BarChartData.Type.Grouped -> {
                            // Categories without values are skipped, because max() throws on an
                            // empty list.
                            data.bottomAxis.categories.filter { it.values.isNotEmpty() }.maxOfOrNull {
                                it.values.max()
                            }?.value ?: 1.0
                        }

                        is BarChartData.Type.Stacked -> {
                            // Sums values by row index across categories, and grows the list when
                            // a category has more rows than any seen so far. For [2, 3] and [1, 4]
                            // this gives [3, 7] and a maximum of 7.
                            val values = mutableListOf<ChartValueCoordinate>()
                            data.bottomAxis.categories.forEach { category ->
                                category.values.forEachIndexed { index, value ->
                                    if (values.lastIndex < index) {
                                        values.add(value)
                                    } else {
                                        values[index] += value
                                    }
                                }
                            }
                            values.maxOfOrNull { it.value } ?: 1.0
                        }
                    }

                    if (maxXValue == minXValue.value) {
                        maxXValue.plus(1.0)
                    } else {
                        maxXValue
                    }
                }
            )
        }
    }
    // Maps the canvas's first and last pixel back to values, giving the value range shown across
    // the width. ChartValue serves only as a pair here: x holds the value at pixel 0 and y the
    // value at the full width.
    val xAxisViewport = remember(
        canvasSize.width,
        minXValue,
        maxXValue,
    ) {
        // Both ends use the non-inverted mapping. The right-to-left direction for a right Y axis
        // is applied later, when values are turned into pixels.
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
    // Tick values for the bottom axis, produced by the axis's value setting for the current range.
    val xAxisValues = remember(minXValue, maxXValue, data.bottomAxis.value) {
        data.bottomAxis.value.getValues(minXValue, maxXValue)
    }
    // endregion xAxis

    // region yAxis
    val categoriesSpace = remember(data.bottomAxis.type.categoriesSpace, density) {
        // Gap between rows, in px.
        with(density) { data.bottomAxis.type.categoriesSpace.toPx() }
    }
    // Rows are counted from 0, so the Y range runs from 0 to the number of rows.
    val minYValue = remember { ChartValueCoordinate(0.0) }
    // The number of rows is the length of the longest value list among the categories, or 0 when
    // all are empty.
    val maxYValue by remember(data.bottomAxis.categories) {
        derivedStateOf {
            ChartValueCoordinate(
                (data.bottomAxis.categories.filter { it.values.isNotEmpty() }
                    .maxOfOrNull { it.values.size } ?: 0).toDouble()
            )
        }
    }
    // Built like the X viewport but along the height, with the Y axis offset applied. x holds the
    // value at the top pixel and y the value at the bottom one.
    val yAxisViewport = remember(
        canvasSize.height,
        yAxisOffset,
        maxYValue,
    ) {
        val yAxisViewportMinValue = ChartPixelCoordinate(0f).toChartValueCoordinate(
            canvasSize.height,
            yAxisOffset,
            minYValue,
            maxYValue,
            false,
        )
        val yAxisViewportMaxValue = ChartPixelCoordinate(canvasSize.height.toFloat()).toChartValueCoordinate(
            canvasSize.height,
            yAxisOffset,
            minYValue,
            maxYValue,
            false,
        )
        ChartValue(
            x = yAxisViewportMinValue,
            y = yAxisViewportMaxValue,
        )
    }
    // Splits the height left after both Y offsets among the rows, after taking out one gap between
    // each pair of rows. For a 400 px canvas, zero offsets, 4 rows and a 20 px gap: (400 - 3 * 20)
    // / 4 = 85 px per row.
    val categoryHeight = remember(
        canvasSize.height,
        maxYValue,
        yAxisOffset,
        categoriesSpace,
    ) {
        val valuesNumber = maxYValue.value.toFloat()
        val axisLength = canvasSize.height - yAxisOffset.x
        (axisLength - yAxisOffset.y - (valuesNumber - 1) * categoriesSpace) / valuesNumber
    }
    // Ticks sit at row centres: half a row in, then one row plus gap per step, one per row.
    val yAxisValues = remember(
        canvasSize.height,
        maxYValue,
        yAxisOffset,
        categoriesSpace,
        categoryHeight,
    ) {
        // Value coordinate of the first row's centre, where the tick list starts.
        val viewportOffset = ChartPixelCoordinate(yAxisOffset.x + categoryHeight / 2).toChartValueCoordinate(
            canvasSize.height,
            yAxisOffset,
            minYValue,
            maxYValue,
            false,
        )
        // Value coordinate one row plus one gap past the axis start, used as the step between
        // consecutive ticks.
        val valueSize = ChartPixelCoordinate(yAxisOffset.x + categoryHeight + categoriesSpace).toChartValueCoordinate(
            canvasSize.height,
            yAxisOffset,
            minYValue,
            maxYValue,
            false,
        )
        (minYValue.value.toInt()..<maxYValue.value.toInt()).map {
            ChartValueCoordinate(viewportOffset.value + valueSize.value * it)
        }
    }
    // Stacked bars fill the whole row height. In a Grouped row the categories sit one below
    // another with barsSpace between them. For example, 3 categories, an 85 px row and a 5 px
    // space give (85 - 2 * 5) / 3 = 25 px bars.
    val barHeight by remember(
        categoryHeight,
        data.bottomAxis.type,
        data.bottomAxis.categories,
    ) {
        derivedStateOf {
            when (val bottomAxisType = data.bottomAxis.type) {
                is BarChartData.Type.Grouped -> {
                    val barsSpace = with(density) { bottomAxisType.barsSpace.toPx() }
                    val categoriesNumber = data.bottomAxis.categories.size
                    val categorySpace = barsSpace * (categoriesNumber - 1)

                    (categoryHeight - categorySpace) / categoriesNumber
                }

                is BarChartData.Type.Stacked -> categoryHeight
            }
        }
    }
    // endregion yAxis

    val offsetCategoriesState = remember(
        data.bottomAxis.categories,
        data.isLeftYAxis,
        barHeight,
        xAxisViewport,
        categoriesSpace,
        categoryHeight,
    ) {
        // Builds one OffsetCategory per category, with a pixel rectangle for each of its values.
        // Because it is a derived state, it is also recomputed when the canvas size read inside it
        // changes, not only when the remember keys change.
        derivedStateOf {
            val offsetCategories = mutableListOf<BarChartData.OffsetCategory>()
            // With no categories the list stays empty, so nothing is drawn and no press can hit a
            // bar.
            if (data.bottomAxis.categories.isEmpty()) return@derivedStateOf offsetCategories

            // Pixel of value 0, on which one edge of each Grouped bar and of each first Stacked
            // segment sits. The last argument reverses the axis when the Y axis is on the right,
            // so values then grow leftwards.
            val baseValueXPixel = ChartValueCoordinate(0.0).toChartPixelCoordinate(
                canvasSize.width,
                xAxisOffset,
                xAxisViewport.x,
                xAxisViewport.y,
                !data.isLeftYAxis,
            ).value
            when (val bottomAxisType = data.bottomAxis.type) {
                is BarChartData.Type.Grouped -> {
                    val barsSpace = with(density) { bottomAxisType.barsSpace.toPx() }
                    data.bottomAxis.categories.forEachIndexed { index, category ->
                        val offsets = mutableListOf<BarChartData.OffsetCategory.Offset>()
                        // Within a row, category n sits n bar heights plus n spaces below the
                        // row's top.
                        val categoryYPixel =
                            yAxisOffset.x + index * (barHeight + barsSpace)

                        // This index shadows the category index above and counts rows: each row
                        // lies one row height plus one gap below the previous one.
                        category.values.forEachIndexed { index, value ->
                            val valueYPixel = categoryYPixel + index * (categoryHeight + categoriesSpace)

                            // Pixel of the value on the possibly reversed value axis.
                            val valueXPixel = value.toChartPixelCoordinate(
                                canvasSize.width,
                                xAxisOffset,
                                xAxisViewport.x,
                                xAxisViewport.y,
                                !data.isLeftYAxis,
                            ).value

                            // The negative flag is kept so that drawing can swap the corner radii
                            // left and right.
                            val isNegative = value.value < 0.0
                            // The bar lies left of the baseline when it is negative on a left Y
                            // axis or positive on a right one. In that case its left edge is the
                            // value's pixel, otherwise the baseline. Either way, the width is the
                            // distance between the two pixels.
                            val isLeftToRight = isNegative == data.isLeftYAxis
                            val valueXStartPixel = if (isLeftToRight) valueXPixel else baseValueXPixel

                            offsets.add(
                                BarChartData.OffsetCategory.Offset(
                                    topLeft = ChartPixel(
                                        Offset(valueXStartPixel, valueYPixel)
                                    ),
                                    size = Size(
                                        width = abs(baseValueXPixel - valueXPixel),
                                        height = barHeight
                                    ),
                                    isNegative = isNegative,
                                )
                            )
                        }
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
                    // The first category forms the base segment of each row, running from the
                    // baseline to its value. Its left edge is the baseline on a left Y axis and
                    // the value's pixel on a right one.
                    val offsets = mutableListOf<BarChartData.OffsetCategory.Offset>()
                    val mainCategory = data.bottomAxis.categories[0]
                    // Running per-row totals, copied so that later categories can add to them
                    // without changing the data.
                    val mainValues = mainCategory.values.toMutableList()
                    mainValues.forEachIndexed { index, value ->
                        val valueYPixel = yAxisOffset.x + index * (categoryHeight + categoriesSpace)

                        val valueXPixel = value.toChartPixelCoordinate(
                            canvasSize.width,
                            xAxisOffset,
                            xAxisViewport.x,
                            xAxisViewport.y,
                            !data.isLeftYAxis,
                        ).value

                        val valueXStartPixel = if (data.isLeftYAxis) baseValueXPixel else valueXPixel

                        offsets.add(
                            BarChartData.OffsetCategory.Offset(
                                topLeft = ChartPixel(Offset(valueXStartPixel, valueYPixel)),
                                size = Size(
                                    width = abs(baseValueXPixel - valueXPixel),
                                    height = barHeight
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

                    // Each later category adds, per row, a segment from that row's running total
                    // to the total plus its own value.
                    for (index in 1 until data.bottomAxis.categories.size) {
                        val offsets = mutableListOf<BarChartData.OffsetCategory.Offset>()
                        val category = data.bottomAxis.categories[index]
                        category.values.forEachIndexed { index, newValue ->
                            val previousValue = if (index in mainValues.indices) {
                                mainValues[index]
                            } else {
                                ChartValueCoordinate(0.0)
                            }

                            // A row beyond those seen so far starts from 0 and is appended.
                            // Example: a running total of 2 and a new value of 3 give a segment
                            // from 2 to 5, and that row's total becomes 5.
                            val mainValue = previousValue + newValue
                            if (mainValues.lastIndex < index) {
                                mainValues.add(mainValue)
                            } else {
                                mainValues[index] = mainValue
                            }

                            // Rows are placed exactly as for the base segments, so all segments of
                            // a row share one top edge.
                            val valueYPixel = yAxisOffset.x + index * (categoryHeight + categoriesSpace)

                            val mainValueXPixel = mainValue.toChartPixelCoordinate(
                                canvasSize.width,
                                xAxisOffset,
                                xAxisViewport.x,
                                xAxisViewport.y,
                                !data.isLeftYAxis,
                            ).value
                            val previousValueXPixel = previousValue.toChartPixelCoordinate(
                                canvasSize.width,
                                xAxisOffset,
                                xAxisViewport.x,
                                xAxisViewport.y,
                                !data.isLeftYAxis,
                            ).value

                            // The segment's left edge is the old total on a left Y axis and the
                            // new total on a right one, since values grow leftwards there.
                            val valueXStartPixel = if (data.isLeftYAxis) previousValueXPixel else mainValueXPixel

                            offsets.add(
                                BarChartData.OffsetCategory.Offset(
                                    topLeft = ChartPixel(Offset(valueXStartPixel, valueYPixel)),
                                    size = Size(
                                        width = abs(previousValueXPixel - mainValueXPixel),
                                        height = barHeight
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
    // Delegated read of the rectangle list for drawing and hit testing. The State object itself
    // goes to the hover handler.
    val offsetCategories by offsetCategoriesState

    // The equality policy decides when a newly written bar counts as a change. Writing a bar that
    // the policy deems equal to the current one does not notify readers.
    val hoveredBarState = remember { mutableStateOf<TaggedOffset?>(null, TaggedOffsetEqualityPolicy) }
    var hoveredBar by hoveredBarState
    // Mouse hover shows the view as a press does, and leaving the canvas hides it.
    val hoverHandler = remember(data, offsetCategoriesState) {
        HorizontalBarChartHoverHandler(data, offsetCategoriesState, hoveredBarState)
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Y axis labels go before the canvas for a left axis and after it otherwise. Both columns
        // take the measured canvas height so the labels line up with the rows.
        if (data.isLeftYAxis) {
            data.yAxis?.valueView?.let { valueView ->
                AxisColumn(
                    Modifier
                        .height(with(density) { canvasSize.height.toDp() })
                        .zIndex(axesZIndex),
                    leftAxis = true,
                    values = yAxisValues,
                    minYValue = yAxisViewport.x,
                    maxYValue = yAxisViewport.y,
                    inverted = false,
                    content = {
                        yAxisValues.indices.forEach {
                            // valueView receives the tick index, with one call per row.
                            valueView(it)
                        }
                    }
                )
            }
        }

        // Takes the width left over by the axis columns and stacks the canvas above the bottom
        // axis labels.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the Y axis on the active side gets the real range and ticks. The other side
            // gets 0..1 and no values. Swapped bounds draw the rows top-down and, with a right Y
            // axis, the bottom values right to left, as the bars are laid out.
            GridChartCanvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .onSizeChanged { canvasSize = it }
                    .drawBehind {
                        // The background fills the canvas area behind the grid and bars.
                        drawRect(background)
                    },
                leftAxis = if (data.isLeftYAxis) data.yAxis else null,
                rightAxis = if (!data.isLeftYAxis) data.yAxis else null,
                bottomAxis = data.bottomAxis,
                leftAxisMinYValue = if (data.isLeftYAxis) yAxisViewport.y else ChartValueCoordinate(0.0),
                leftAxisMaxYValue = if (data.isLeftYAxis) yAxisViewport.x else ChartValueCoordinate(1.0),
                rightAxisMinYValue = if (!data.isLeftYAxis) yAxisViewport.y else ChartValueCoordinate(0.0),
                rightAxisMaxYValue = if (!data.isLeftYAxis) yAxisViewport.x else ChartValueCoordinate(1.0),
                minXValue = if (data.isLeftYAxis) xAxisViewport.x else xAxisViewport.y,
                maxXValue = if (data.isLeftYAxis) xAxisViewport.y else xAxisViewport.x,
                leftAxisValues = if (data.isLeftYAxis) yAxisValues else emptyList(),
                rightAxisValues = if (!data.isLeftYAxis) yAxisValues else emptyList(),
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
                                    // Keyed on the canvas size and the rectangle list, so the
                                    // gesture block restarts and tests against the current
                                    // rectangles. It tests the stored rectangles, not the animated
                                    // ones. When rectangles overlap, the first category in list
                                    // order wins, and a press on empty space clears the hovered
                                    // bar.
                                    detectTapGestures(
                                        onPress = { position ->
                                            // Finds the bar under the pointer, if any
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
                                // The path is allocated once per draw cache and refilled for each
                                // category.
                                val path = Path()
                                onDrawWithContent {
                                    // The baseline pixel is recomputed for the draw pass, because
                                    // the Stacked growth animation builds its segments outward
                                    // from it.
                                    val baseValueXPixel = ChartValueCoordinate(0.0).toChartPixelCoordinate(
                                        canvasSize.width,
                                        xAxisOffset,
                                        xAxisViewport.x,
                                        xAxisViewport.y,
                                        !data.isLeftYAxis,
                                    ).value

                                    // All bars of one category go into a single path, drawn with
                                    // that category's brush, alpha, color filter and blend mode.
                                    offsetCategories.forEachIndexed { categoryIndex, category ->
                                        category.offsets.forEachIndexed { offsetIndex, offset ->
                                            val rect = calculateGrowAnimatedRect(
                                                animations = animations,
                                                offset = offset,
                                                baseValueXPixel = baseValueXPixel,
                                                offsetIndex = offsetIndex,
                                                categoryIndex = categoryIndex,
                                                offsetCategories = offsetCategories,
                                                bottomAxisType = data.bottomAxis.type,
                                                isLeftYAxis = data.isLeftYAxis
                                            )

                                            // For bars flagged negative, the left and right radii
                                            // are swapped, so a customization's right corners land
                                            // on the bar's outer end on the left. Stacked bars are
                                            // never flagged negative and keep the radii as given.
                                            path.addRoundRect(
                                                RoundRect(
                                                    rect = rect,
                                                    topLeft = if (offset.isNegative) {
                                                        category.customization.topRightCornerRadius
                                                    } else {
                                                        category.customization.topLeftCornerRadius
                                                    }.toCornerRadius(this),
                                                    topRight = if (offset.isNegative) {
                                                        category.customization.topLeftCornerRadius
                                                    } else {
                                                        category.customization.topRightCornerRadius
                                                    }.toCornerRadius(this),
                                                    bottomLeft = if (offset.isNegative) {
                                                        category.customization.bottomRightCornerRadius
                                                    } else {
                                                        category.customization.bottomLeftCornerRadius
                                                    }.toCornerRadius(this),
                                                    bottomRight = if (offset.isNegative) {
                                                        category.customization.bottomLeftCornerRadius
                                                    } else {
                                                        category.customization.bottomRightCornerRadius
                                                    }.toCornerRadius(this),
                                                )
                                            )
                                        }
                                        // The fill happens once per category, after all its bars
                                        // have been added to the path.
                                        drawPath(
                                            path,
                                            category.customization.brush,
                                            alpha = category.customization.alpha,
                                            style = Fill,
                                            colorFilter = category.customization.colorFilter,
                                            blendMode = category.customization.blendMode,
                                        )
                                        // Clears the path so the next category does not repaint
                                        // this one's bars with its own brush.
                                        path.reset()
                                    }

                                    // Runs after every category is filled, so the callback draws
                                    // over all bars, using the same animated rectangles as the
                                    // fill.
                                    drawOnEachValue?.let {
                                        offsetCategories.forEachIndexed { categoryIndex, category ->
                                            category.offsets.forEachIndexed { offsetIndex, offset ->
                                                val rect = calculateGrowAnimatedRect(
                                                    animations = animations,
                                                    offset = offset,
                                                    baseValueXPixel = baseValueXPixel,
                                                    offsetIndex = offsetIndex,
                                                    categoryIndex = categoryIndex,
                                                    offsetCategories = offsetCategories,
                                                    bottomAxisType = data.bottomAxis.type,
                                                    isLeftYAxis = data.isLeftYAxis
                                                )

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

                                    // The children, which hold the hover view, are drawn last,
                                    // above the bars and the callback output.
                                    drawContent()
                                }
                            }
                    ) {
                        // The hover view is composed only while barHover is set and a bar is
                        // hovered.
                        if (barHover != null && hoveredBar != null) {
                            // Size of the hover view, 0x0 until it is first measured. It is passed
                            // on so that barHover can place the view relative to the bar.
                            var viewSize by remember { mutableStateOf(IntSize.Zero) }
                            Box(
                                modifier = Modifier
                                    .onSizeChanged { viewSize = it }
                                    .offset {
                                        // The offset is computed at placement time and reads the
                                        // hovered bar again, falling back to zero if the bar was
                                        // cleared in between.
                                        hoveredBar?.let {
                                            barHover.getViewOffsetHorizontal(
                                                this,
                                                canvasSize,
                                                viewSize,
                                                it.offset,
                                            )
                                        } ?: IntOffset.Zero
                                    }
                            ) {
                                // The view gets the hovered category's tag and the bar's index
                                // within that category.
                                barHover.view(hoveredBar!!.tag, hoveredBar!!.offsetIndex)
                            }
                        }
                    }
                }
            )

            // The bottom axis labels share the X viewport with the canvas. They are inverted on a
            // right Y axis to match the bars' direction.
            data.bottomAxis.valueView?.let { valueView ->
                AxisRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .zIndex(axesZIndex),
                    values = xAxisValues,
                    minXValue = xAxisViewport.x,
                    maxXValue = xAxisViewport.y,
                    inverted = !data.isLeftYAxis,
                    content = { xAxisValues.forEach { valueView(it) } }
                )
            }
        }

        // Right-side Y axis labels, laid out like the left ones.
        if (!data.isLeftYAxis) {
            data.yAxis?.valueView?.let { valueView ->
                AxisColumn(
                    Modifier
                        .height(with(density) { canvasSize.height.toDp() })
                        .zIndex(axesZIndex),
                    leftAxis = false,
                    values = yAxisValues,
                    minYValue = yAxisViewport.x,
                    maxYValue = yAxisViewport.y,
                    inverted = false,
                    content = {
                        yAxisValues.indices.forEach {
                            valueView(it)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Returns the rectangle a bar is drawn in at the current growth progress, or its stored rectangle
 * when there is no growth animation.
 */
private fun calculateGrowAnimatedRect(
    animations: HorizontalBarChartAnimations,
    offset: BarChartData.OffsetCategory.Offset,
    baseValueXPixel: Float,
    offsetIndex: Int,
    categoryIndex: Int,
    offsetCategories: List<BarChartData.OffsetCategory>,
    bottomAxisType: BarChartData.Type,
    isLeftYAxis: Boolean,
): Rect = if (animations.growth == null) {
    // Without growth, bars are drawn exactly where the layout placed them.
    Rect(
        offset = offset.topLeft.offset,
        size = offset.size,
    )
} else {
    when (bottomAxisType) {
        is BarChartData.Type.Grouped -> {
            // The width scales with the animatable's current value, and the Y position and height
            // stay as stored.
            val width = offset.size.width * animations.growth.animatable.value
            // The edge on the baseline stays fixed while the width scales: the right one when
            // isNegative equals isLeftYAxis, else the left one.
            val startX = if (offset.isNegative == isLeftYAxis) {
                offset.topLeft.offset.x + offset.size.width - width
            } else {
                offset.topLeft.offset.x
            }
            Rect(
                offset = Offset(startX, offset.topLeft.offset.y),
                size = Size(
                    width = width,
                    height = offset.size.height,
                ),
            )
        }

        is BarChartData.Type.Stacked -> {
            // Stacked segments are rebuilt from the baseline rather than from their stored
            // position, so the whole stack grows together. Each segment starts after the scaled
            // widths of the same row's segments in earlier categories, and categories too short to
            // have that row are skipped by getOrNull.
            var leftX = baseValueXPixel
            // Left Y axis: adding the scaled widths of earlier categories gives this segment's
            // left edge. At growth 0.5 with base 0 and widths 40 and 60, the second segment starts
            // at 20 and is 30 wide.
            if (isLeftYAxis) {
                for (i in 0..<categoryIndex) {
                    val previousOffset = offsetCategories[i].offsets.getOrNull(offsetIndex)
                    previousOffset?.let { leftX += it.size.width * animations.growth.value }
                }
            } else {
                // Right Y axis: the loop also includes this category, because the segment extends
                // leftwards and its left edge lies past its own width. With base 300 and the same
                // widths, the second segment starts at 300 - 20 - 30 = 250.
                for (i in 0..categoryIndex) {
                    val previousOffset = offsetCategories[i].offsets.getOrNull(offsetIndex)
                    previousOffset?.let { leftX -= it.size.width * animations.growth.value }
                }
            }

            // The same growth factor scales the width, while the height and Y position stay as
            // stored.
            val width = offset.size.width * animations.growth.value
            Rect(
                offset = Offset(leftX, offset.topLeft.offset.y),
                size = Size(
                    width = width,
                    height = offset.size.height,
                ),
            )
        }
    }
}
