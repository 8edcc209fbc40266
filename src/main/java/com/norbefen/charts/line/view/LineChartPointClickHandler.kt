/*
 * On each tap, searches every left-axis line and then every right-axis line for the point nearest
 * the tap that pointClick.isPointInRange accepts. It writes that point's index, line tag and axis
 * side into clickedPoint. A tap that no point accepts writes null, which clears any earlier
 * selection.
 */
package com.norbefen.charts.line.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import com.norbefen.charts.line.extension.getClosestIndexDistance
import com.norbefen.charts.line.model.ClickedPoint
import com.norbefen.charts.line.model.LineChartData

internal class LineChartPointClickHandler(
    private val leftOffsetLines: State<List<LineChartData.OffsetLine>?>,
    private val pointClick: LineChartData.PointClick?,
    private val density: Density,
    private val rightOffsetLines: State<List<LineChartData.OffsetLine>?>,
    private val clickedPoint: MutableState<ClickedPoint?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Without a PointClick no tap detection starts, so this handler never writes clickedPoint.
        val pointClick = pointClick ?: return
        detectTapGestures { tapOffset ->
            var closestDistance = -1f
            // A closestDistance of -1 marks that nothing has matched yet, and in that case
            // newClickedPoint stays null for Step 3 to write.
            var newClickedPoint: ClickedPoint? = null

            // Step 1: Check closest point of each left line
            leftOffsetLines.value?.forEach { offsetLine ->
                offsetLine.getClosestIndexDistance(tapOffset) { point, touchPoint ->
                    pointClick.isPointInRange(this@LineChartPointClickHandler.density, point, touchPoint)
                }?.let { (index, dist) ->
                    // Update if this is the first match or closer than previous
                    if (closestDistance < 0 || dist < closestDistance) {
                        // The comparison is strict, so on equal distances the earlier line keeps
                        // the match and a left line beats a right one.
                        closestDistance = dist
                        newClickedPoint = ClickedPoint(
                            index = index,
                            lineTag = offsetLine.tag,
                            isLeftAxis = true
                        )
                    }
                }
            }

            // Step 2: Check closest point of each right line
            rightOffsetLines.value?.forEach { offsetLine ->
                offsetLine.getClosestIndexDistance(tapOffset) { point, touchPoint ->
                    pointClick.isPointInRange(this@LineChartPointClickHandler.density, point, touchPoint)
                }?.let { (index, dist) ->
                    if (closestDistance < 0 || dist < closestDistance) {
                        // Right lines compete against the best left match found so far, not only
                        // against each other.
                        closestDistance = dist
                        newClickedPoint = ClickedPoint(
                            index = index,
                            lineTag = offsetLine.tag,
                            isLeftAxis = false
                        )
                    }
                }
            }

            // Step 3: Update state with the overall closest point across all lines
            clickedPoint.value = newClickedPoint
        }
    }

}
