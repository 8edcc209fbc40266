/*
 * Tracks which bar the mouse is over. Each move event searches the current category offsets for
 * the pointer position, using the y-axis type with isXDominant = true, and stores the match in
 * hoveredBar. Leaving the area clears it, and anything that reads hoveredBar sees each change.
 */
package com.norbefen.charts.bar.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.norbefen.charts.bar.extension.binarySearch
import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.bar.model.TaggedOffset

internal class BarChartHoverHandler(
    private val data: BarChartData,
    private val offsetCategories: State<List<BarChartData.OffsetCategory>>,
    private val hoveredBar: MutableState<TaggedOffset?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Runs until the pointer-input coroutine is cancelled; each awaitPointerEvent suspends
            // until the next event arrives.
            while (true) {
                val event = awaitPointerEvent()
                // Only the first change's position is read, so any other pointers are ignored.
                val mousePosition = event.changes.first().position
                when (event.type) {
                    PointerEventType.Move -> {
                        // offsetCategories is read on every move, so the search uses the latest
                        // bar positions.
                        hoveredBar.value = offsetCategories.value
                            .binarySearch(mousePosition, data.yAxis.type, isXDominant = true)
                    }
                    // Other event types, such as presses, fall through to the empty branch and
                    // leave the hovered bar unchanged.
                    PointerEventType.Exit -> hoveredBar.value = null
                    else -> {}
                }

            }
        }
    }
}
