/*
 * Converts a tap into canvas coordinates and selects the nearest in-range point among the
 * left-axis lines and then the right-axis lines. It stores that point, or null, in the shared
 * clicked-point state. The current zoom and offset states are read on each tap to undo the canvas
 * transform.
 */
package com.norbefen.charts.line.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.util.fastForEach

import com.norbefen.charts.line.extension.getClosestIndexDistance
import com.norbefen.charts.line.model.ClickedPoint
import com.norbefen.charts.line.model.LineChartData

/**
 * Handles raw tap gestures on the pointer input.
 * Translates tap position to canvas coordinates and identifies the closest
 * clickable point within the defined criteria.
 */
internal class TapGestureHandler(
    private val canvasZoomDelegate: MutableState<Float>,
    private val canvasOffsetDelegate: MutableState<Offset>,
    private val leftOffsetLinesDelegate: State<List<LineChartData.OffsetLine>?>,
    private val pointClick: LineChartData.PointClick?,
    private val density: Density,
    private val rightOffsetLinesDelegate: State<List<LineChartData.OffsetLine>?>,
    private val clickedPointDelegate: MutableState<ClickedPoint?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { tapOffset: Offset ->
            handleTap(tapOffset)
        }
    }

    /**
     * Handles user tap interactions on the canvas and determines the nearest clickable point.
     * Translates screen coordinates to canvas coordinates and processes the left and right offset lines.
     *
     * @param tapOffset The offset of the tap interaction on the screen.
     */
    private fun handleTap(tapOffset: Offset) {
        // Screen to canvas: divide by zoom, then add the pan offset. For example, a tap at (200,
        // 100) with zoom 2 and offset (50, 0) maps to (150, 50).
        val tapCoordinates =
            (tapOffset / canvasZoomDelegate.value) + readCanvasOffset(canvasOffsetDelegate)

        // A value of -1 means no candidate has been found yet, so the first non-null match is
        // always accepted.
        var minDiffFromPress = -1f
        var minDiffFromPressClickedPoint: ClickedPoint? = null

        // The range check calls pointClick with !!, so pointClick must be set whenever offset
        // lines exist. Each line reports its closest index and distance, or null if no point is in
        // range.
        readLeftOffsetLines(leftOffsetLinesDelegate)?.fastForEach { line ->
            val closest = line.getClosestIndexDistance(tapCoordinates) { offset, press ->
                pointClick!!.isPointInRange(density, offset, press)
            }
            if (closest != null) {
                // The strict less-than keeps the earlier line on ties, so left-axis lines win over
                // right-axis lines at equal distance.
                if (minDiffFromPress < 0f || closest.second < minDiffFromPress) {
                    minDiffFromPress = closest.second
                    minDiffFromPressClickedPoint = ClickedPoint(
                        index = closest.first,
                        lineTag = line.tag,
                        isLeftAxis = true,
                    )
                }
            }
        }
        // Right-axis lines are compared against the same running minimum, so a right point
        // replaces the left result only when it is strictly closer.
        readRightOffsetLines(rightOffsetLinesDelegate)?.fastForEach { line ->
            val closest = line.getClosestIndexDistance(tapCoordinates) { offset, press ->
                pointClick!!.isPointInRange(density, offset, press)
            }
            if (closest != null) {
                if (minDiffFromPress < 0f || closest.second < minDiffFromPress) {
                    minDiffFromPress = closest.second
                    minDiffFromPressClickedPoint = ClickedPoint(
                        index = closest.first,
                        lineTag = line.tag,
                        isLeftAxis = false,
                    )
                }
            }
        }

        // This writes null when no line had a point in range, which clears any previous selection.
        writeClickedPoint(clickedPointDelegate, minDiffFromPressClickedPoint)
    }
}
