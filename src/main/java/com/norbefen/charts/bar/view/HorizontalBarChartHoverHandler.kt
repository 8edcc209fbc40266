/*
 * Keeps hoveredBar set to the bar under the mouse. It has the same event loop as
 * BarChartHoverHandler but searches using the bottom axis type with isXDominant = false. Every
 * move replaces the value with the search result, and leaving the area sets it to null.
 */
package com.norbefen.charts.bar.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.norbefen.charts.bar.extension.binarySearch
import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.bar.model.HorizontalBarChartData
import com.norbefen.charts.bar.model.TaggedOffset

internal class HorizontalBarChartHoverHandler(
    private val data: HorizontalBarChartData,
    private val offsetCategories: State<List<BarChartData.OffsetCategory>>,
    private val hoveredBar: MutableState<TaggedOffset?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Loops until the coroutine is cancelled; awaitPointerEvent suspends between events,
            // so the loop does not spin.
            while (true) {
                val event = awaitPointerEvent()
                // Only the first pointer change is used, and its position is relative to the input
                // area.
                val mousePosition = event.changes.first().position
                when (event.type) {
                    // offsetCategories.value is read fresh on each move, so changes in layout take
                    // effect at the next movement.
                    PointerEventType.Move -> {
                        // Same search as the vertical handler, but keyed by the bottom axis type
                        // with isXDominant set to false.
                        hoveredBar.value = offsetCategories.value
                            .binarySearch(mousePosition, data.bottomAxis.type, isXDominant = false)
                    }
                    // Clearing on Exit keeps a bar from staying highlighted after the pointer
                    // leaves; presses and other events change nothing.
                    PointerEventType.Exit -> hoveredBar.value = null
                    else -> {}
                }

            }
        }
    }
}
