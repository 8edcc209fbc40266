/*
 * Lays out axis label composables in one row, centring each child horizontally on the pixel
 * position of the coordinate value it belongs to. Both overloads follow the same flow: measure
 * every child with no minimum width, size the row to the full max width and the tallest child,
 * then place each child at its computed x. A child whose position falls outside 0..maxWidth is
 * left unplaced. Children are paired with values by index, so values must hold at least as many
 * entries as content emits children.
 */
package com.norbefen.charts.common.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.util.fastForEachIndexed
import androidx.compose.ui.util.fastMap
import androidx.compose.ui.util.fastMaxOfOrDefault
import androidx.compose.ui.util.fastRoundToInt
import com.norbefen.charts.common.model.ChartValueCoordinate

@Composable
internal fun AxisRow(
    modifier: Modifier,
    canvasScale: Float,
    canvasXOffset: Float,
    axisOffset: Offset,
    values: List<ChartValueCoordinate>,
    minXValue: ChartValueCoordinate,
    maxXValue: ChartValueCoordinate,
    content: @Composable () -> Unit
) {
    // Keyed on every input the placement math reads, so the policy is rebuilt when zoom, pan or
    // range changes instead of placing labels from stale captured values.
    val measurePolicy = remember(
        canvasScale,
        canvasXOffset,
        axisOffset,
        values,
        minXValue,
        maxXValue
    ) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Don't constrain child views further, measure them with given constraints
                // List of measured children
                val modifiedConstraints = constraints.copy(minWidth = 0)
                // placeables[i] is positioned from values[i] below; a shorter values list throws
                // on indexing during placement.
                val placeables = measurables.fastMap { measurable ->
                    // Measure each children
                    measurable.measure(modifiedConstraints)
                }

                // Set the size of the layout as big as it can
                val layoutHeight = placeables.fastMaxOfOrDefault(0) { it.height }
                val totalValuesRange = maxXValue.value - minXValue.value

                // Usable axis width excludes axisOffset.x as the leading inset and axisOffset.y as
                // the trailing one: maxWidth 1000, x 40, y 20 gives 940.
                val maxValueXOffsetPixels = constraints.maxWidth - axisOffset.x - axisOffset.y

                // Screen position of the axis start after panning and zooming: axisOffset.x 40,
                // canvasXOffset 10, scale 2 gives (40 - 10) * 2 = 60.
                val canvasAxisLeadingOffset = (axisOffset.x - canvasXOffset) * canvasScale

                return layout(constraints.maxWidth, layoutHeight) {
                    // Place children in the parent layout
                    placeables.fastForEachIndexed { index, placeable ->
                        val coordinateValueFraction = (values[index].value - minXValue.value) / totalValuesRange

                        // Zoom stretches the usable width: with the numbers above, fraction 0.5
                        // gives 2 * 940 * 0.5 = 940, so valueXOffset is 60 + 940 = 1000.
                        val valueScaledXOffsetPixels =
                            ((canvasScale * maxValueXOffsetPixels) * coordinateValueFraction)

                        val valueXOffset = canvasAxisLeadingOffset + valueScaledXOffsetPixels

                        // The 0.01 slack keeps a label sitting exactly on the right edge despite
                        // float rounding; labels panned or zoomed off the row are never placed and
                        // so never drawn.
                        if (valueXOffset >= 0 && valueXOffset <= constraints.maxWidth + 0.01) {
                            // Position item on the screen
                            val centerOffsetX =
                                (valueXOffset - (placeable.width / 2f)).fastRoundToInt()

                            // Centring subtracts half the child width, so a 50 px label at x 1000
                            // starts at 975; edge labels may overhang the row.
                            placeable.placeRelative(
                                x = centerOffsetX,
                                y = 0
                            )
                        }
                    }
                }
            }
        }
    }

    Layout(
        modifier = modifier,
        content = content,
        measurePolicy = measurePolicy
    )
}

@Composable
internal fun AxisRow(
    modifier: Modifier,
    values: List<ChartValueCoordinate>,
    minXValue: ChartValueCoordinate,
    maxXValue: ChartValueCoordinate,
    inverted: Boolean,
    content: @Composable () -> Unit
) {
    // Keyed on the inputs the placement reads, so changing range or inversion rebuilds the policy.
    val measurePolicy = remember(values, minXValue, maxXValue, inverted) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Don't constrain child views further, measure them with given constraints
                // List of measured children
                val modifiedConstraints = constraints.copy(minWidth = 0)
                val placeables = measurables.fastMap { measurable ->
                    // Measure each children
                    measurable.measure(modifiedConstraints)
                }

                // Set the size of the layout as big as it can
                val layoutHeight = placeables.fastMaxOfOrDefault(0) { it.height }

                // Unlike the first overload there is no inset, pan or zoom here; the whole max
                // width is the axis span.
                return layout(constraints.maxWidth, layoutHeight) {
                    // Place children in the parent layout
                    placeables.fastForEachIndexed { index, placeable ->
                        val valueXOffset = values[index].toChartPixelCoordinate(
                            chartSize = constraints.maxWidth,
                            minCoordinate = minXValue,
                            maxCoordinate = maxXValue,
                            inverted = inverted
                        )
                            .value

                        // Same bounds check and edge slack as the first overload, applied to the
                        // delegated position.
                        if (valueXOffset >= 0 && valueXOffset <= constraints.maxWidth + 0.01) {
                            // Position item on the screen
                            val centerOffsetX =
                                (valueXOffset - (placeable.width / 2f)).fastRoundToInt()

                            placeable.placeRelative(
                                x = centerOffsetX,
                                y = 0
                            )
                        }
                    }
                }
            }
        }
    }

    // Binds the emitted children to the remembered policy, so children are measured and placed
    // only through it.
    Layout(
        modifier = modifier,
        content = content,
        measurePolicy = measurePolicy
    )
}
