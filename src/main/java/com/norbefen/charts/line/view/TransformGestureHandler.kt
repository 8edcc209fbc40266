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

/**
 * Handles transform gestures such as pan and zoom for the Canvas.
 */
internal class TransformGestureHandler(
    private val zoom: Zoom?,
    private val canvasZoomDelegate: MutableState<Float>,
    private val canvasOffsetDelegate: MutableState<Offset>,
) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid: Offset,
            pan: Offset,
            gestureZoom: Float,
            _: Orientation?,
            type: PointerEventType?,
            changes: List<PointerInputChange>,
            ->
            handleTransform(
                pointerInput = this,
                centroid = centroid,
                pan = pan,
                gestureZoom = gestureZoom,
                type = type,
                changes = changes,
            )
        }
    }

    /**
     * Handles canvas translation gestures such as scroll and touch interactions.
     * Processes gesture data to provide responsive panning and zooming.
     *
     * @param pointerInput Scope for pointer input events, providing screen dimensions.
     * @param centroid The center of the gesture on the screen.
     * @param pan The movement vector of the gesture during translation.
     * @param gestureZoom The scaling factor of the gesture.
     * @param type The type of pointer event (e.g., scroll, touch).
     * @param changes A list of pointer input changes detected as gesture interactions.
     */
    private fun handleTransform(
        pointerInput: PointerInputScope,
        centroid: Offset,
        pan: Offset,
        gestureZoom: Float,
        type: PointerEventType?,
        changes: List<PointerInputChange>,
    ) {
        // Only scroll events or multi-finger gestures zoom and pan the canvas
        if (type != PointerEventType.Scroll && changes.size <= 1) return
        // Scroll steps the zoom by a fixed amount, while a pinch multiplies the current zoom by
        // the gesture factor.
        var newScale =
            if (type == PointerEventType.Scroll) {
                // Negative scroll zooms in and positive scroll zooms out. zoom must be non-null
                // whenever this handler runs.
                val addition =
                    if (gestureZoom < 0f) {
                        zoom!!.scrollJump
                    } else {
                        -zoom!!.scrollJump
                    }

                canvasZoomDelegate.value + addition
            } else {
                canvasZoomDelegate.value * gestureZoom
            }
        // At 1 the whole canvas is visible, so it never zooms out past that.
        newScale = newScale.coerceIn(1f, zoom!!.max)

        // Adjust offset
        var newOffset =
            readCanvasOffset(canvasOffsetDelegate) +
                centroid / canvasZoomDelegate.value -
                (
                    centroid /
                        newScale +
                        pan /
                        canvasZoomDelegate.value
                )
        // Keeps the canvas point under the centroid fixed while scaling. For example, offset 0,
        // centroid x 100, zoom 1 to 2 gives 0 + 100 - 50 = 50, and 100 / 2 + 50 = 100. The pan is
        // then subtracted in canvas units.
        val coercedX =
            newOffset.x.coerceIn(
                0f,
                pointerInput.size.width -
                    (pointerInput.size.width / newScale),
            )
        // The visible span is width / scale, so the offset stays between 0 and width - width /
        // scale. For example, width 1000 at scale 2 allows 0 to 500, and scale 1 forces 0.
        val coercedY =
            newOffset.y.coerceIn(
                0f,
                pointerInput.size.height -
                    (pointerInput.size.height / newScale),
            )

        newOffset = newOffset.copy(coercedX, coercedY)

        writeCanvasOffset(canvasOffsetDelegate, newOffset)
        canvasZoomDelegate.value = newScale

        // Consumed so that enclosing scrollables do not also react to this gesture.
        changes.forEach { it.consume() }
    }
}
