/*
 * Turns pinch and scroll gestures into a per-axis zoom factor in canvasZoom and a pan position in
 * canvasOffset. Each event reads both states, computes the new zoom, then computes the offset that
 * keeps the content under the centroid fixed, and writes both back. Only scroll events and
 * gestures with more than one pointer are handled, so a one-finger drag changes nothing.
 */
package com.norbefen.charts.line.view

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.norbefen.charts.common.extension.detectTransformGestures
import com.norbefen.charts.common.model.Zoom

internal class LineChartZoomHandler(
    private val zoom: Zoom?,
    private val canvasZoom: MutableState<Offset>,
    private val canvasOffset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With no Zoom the handler returns before detecting gestures.
        val zoom = zoom ?: return
        detectTransformGestures { centroid: Offset, pan: Offset, gestureZoom: Float, gestureZoomOrientation: Orientation?, pointerType: PointerEventType?, changes: List<PointerInputChange> ->
            if (pointerType == PointerEventType.Scroll || changes.size > 1) {
                val newCanvasZoom = if (pointerType == PointerEventType.Scroll) {
                    // A negative gestureZoom adds scrollJump and any other value subtracts it. For
                    // example, zoom 1.5 with scrollJump 0.5 becomes 2.0, kept within 1 to
                    // zoom.max.
                    val addition = if (gestureZoom < 0) zoom.scrollJump else -zoom.scrollJump

                    Offset(
                        x = (canvasZoom.value.x + addition).coerceIn(1f, zoom.max),
                        y = (canvasZoom.value.y + addition).coerceIn(1f, zoom.max)
                    )
                } else {
                    // Vertical keeps the x factor and Horizontal keeps the y factor; any other
                    // orientation scales both axes.
                    Offset(
                        x = if (gestureZoomOrientation == Orientation.Vertical) canvasZoom.value.x else (canvasZoom.value.x * gestureZoom).coerceIn(
                            1f,
                            zoom.max
                        ),
                        y = if (gestureZoomOrientation == Orientation.Horizontal) canvasZoom.value.y else (canvasZoom.value.y * gestureZoom).coerceIn(
                            1f,
                            zoom.max
                        )
                    )
                }

                // Keep the content under the centroid in place while applying pan and the new zoom
                val x = ((canvasOffset.value.x + centroid.x / canvasZoom.value.x) - (centroid.x / newCanvasZoom.x + pan.x / canvasZoom.value.x))
                    .coerceIn(0f, this.size.width - this.size.width / newCanvasZoom.x)

                // The same formula as for x. Example for x: width 1000, zoom going from 1 to 2,
                // centroid 400, no pan and offset 0 give 400 - 200 = 200, so 200 + 400/2 = 400
                // stays under the centroid. The clamp to 0..1000 - 1000/2 keeps the visible window
                // inside the canvas.
                val y = ((canvasOffset.value.y + centroid.y / canvasZoom.value.y) - (centroid.y / newCanvasZoom.y + pan.y / canvasZoom.value.y))
                    .coerceIn(0f, this.size.height - this.size.height / newCanvasZoom.y)

                canvasOffset.value = Offset(
                    x = x,
                    y = y
                )

                canvasZoom.value = newCanvasZoom

                changes.forEach {
                    it.consume()
                }
            }
        }
    }
}
