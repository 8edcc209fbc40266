/*
 * Lays out a vertical column of axis labels, placing each child label at the height its matching
 * entry in values maps to between minYValue and maxYValue, centred on that point. Both overloads
 * measure and place labels the same way and differ only in how a value becomes a pixel position.
 * The first computes the position itself from canvasScale, canvasYOffset and the axisOffset
 * insets. The second hands the mapping to toChartPixelCoordinate. Children are paired with values
 * by index, so content must emit no more children than there are values, or the lookup throws.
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
fun AxisColumn(
    modifier: Modifier,
    canvasScale: Float,
    canvasYOffset: Float,
    axisOffset: Offset,
    leftAxis: Boolean,
    values: List<ChartValueCoordinate>,
    minYValue: ChartValueCoordinate,
    maxYValue: ChartValueCoordinate,
    content: @Composable () -> Unit
) {
    // Keyed on every input the placement reads, so a new policy is built whenever any of them
    // changes.
    val measurePolicy = remember(canvasScale, canvasYOffset, axisOffset, leftAxis, values, minYValue, maxYValue) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Lets labels sitting exactly on the bottom edge still be placed
                val tolerance = 0.01
                // Dropping minHeight lets each label measure at its natural height instead of
                // being stretched to the column height; the column itself still takes maxHeight.
                val modifiedConstraints = constraints.copy(minHeight = 0)
                val axisLabelPlaceables = measurables.fastMap {
                    it.measure(modifiedConstraints)
                }
                // The column is as wide as its widest label, and 0 wide when there are no
                // children.
                val columnWidth: Int = axisLabelPlaceables.fastMaxOfOrDefault(0) {
                    it.width
                }

                val range =  maxYValue - minYValue

                // axisOffset.x and axisOffset.y are the insets removed from the drawable height
                val axisHeight = (modifiedConstraints.maxHeight.toFloat() -
                        (axisOffset.x) - axisOffset.y) * canvasScale

                // Shifts every label up by the bottom inset plus canvasYOffset, scaled the same
                // way as axisHeight.
                val axisOffsetPx = (axisOffset.x + canvasYOffset) * canvasScale

                return layout(columnWidth, modifiedConstraints.maxHeight) {
                    // Larger values sit higher. With maxHeight 100, scale 1, insets 10 and 10, and
                    // canvasYOffset 0, axisHeight is 80 and the offset is 10. minYValue then lands
                    // at 100 - 10 = 90 and maxYValue at 100 - 90 = 10.
                    axisLabelPlaceables.fastForEachIndexed { index, placeable ->
                        val pixelY =
                            modifiedConstraints.maxHeight * canvasScale - (((((values[index] - minYValue).value / range.value)) * axisHeight) + axisOffsetPx)

                        // Labels that map outside the column are measured but never placed. They
                        // still count toward columnWidth.
                        if (pixelY >= 0 && pixelY <= modifiedConstraints.maxHeight + tolerance) {
                            // Centres the label on its point. For example, pixelY 90 and label
                            // height 20 give y = 80.
                            val axisLabelY = (pixelY - (placeable.height / 2f)).fastRoundToInt()

                            // A left axis right-aligns its labels so they end at the edge facing
                            // the chart. placeRelative mirrors x in right-to-left layouts.
                            if (leftAxis) {
                                placeable.placeRelative(
                                    x = columnWidth - placeable.width,
                                    y = axisLabelY,
                                )
                            } else {
                                placeable.placeRelative(
                                    x = 0,
                                    y = axisLabelY,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

@Composable
fun AxisColumn(
    modifier: Modifier,
    leftAxis: Boolean,
    values: List<ChartValueCoordinate>,
    minYValue: ChartValueCoordinate,
    maxYValue: ChartValueCoordinate,
    inverted: Boolean,
    content: @Composable () -> Unit
) {
    // Rebuilt when the values, bounds, inversion or side change.
    val measurePolicy = remember(values, minYValue, maxYValue, inverted, leftAxis) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Lets labels sitting exactly on the bottom edge still be placed
                val tolerance = 0.01
                val modifiedConstraints = constraints.copy(minHeight = 0)
                val axisLabelPlaceables = measurables.fastMap {
                    it.measure(modifiedConstraints)
                }
                val columnWidth: Int = axisLabelPlaceables.fastMaxOfOrDefault(0) {
                    it.width
                }

                return layout(columnWidth, modifiedConstraints.maxHeight) {

                    // The value-to-pixel mapping, including the inverted flag, is delegated to
                    // toChartPixelCoordinate with the full column height. No scale or insets are
                    // applied here.
                    axisLabelPlaceables.fastForEachIndexed { index, placeable ->
                        val pixelY = values[index].toChartPixelCoordinate(
                            chartSize = modifiedConstraints.maxHeight,
                            minCoordinate = minYValue,
                            maxCoordinate = maxYValue,
                            inverted = inverted
                        ).value

                        // Same bounds check as the scaled overload: labels mapped off the column
                        // stay unplaced but still widen it.
                        if (pixelY >= 0 && pixelY <= modifiedConstraints.maxHeight + tolerance) {
                            val axisLabelY = (pixelY - (placeable.height / 2f)).fastRoundToInt()

                            // Left-axis labels hug the right edge of the column; the others start
                            // at x = 0.
                            if (leftAxis) {
                                placeable.placeRelative(
                                    x = columnWidth - placeable.width,
                                    y = axisLabelY,
                                )
                            } else {
                                placeable.placeRelative(
                                    x = 0,
                                    y = axisLabelY,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}
