package com.norbefen.charts.common.extension

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.util.fastAny
import androidx.compose.ui.util.fastFirstOrNull
import androidx.compose.ui.util.fastForEach
import kotlin.math.abs
import kotlin.math.absoluteValue

/**
 * A suspend function that detects transform gestures like pinch-to-zoom, pan, and scroll.
 *
 * This function combines multiple gesture detections into a single handler:
 * - **Scroll events**: Mouse wheel or trackpad scrolling
 * - **Pan**: Reported together with zoom changes
 * - **Zoom gestures**: Pinch-to-zoom with multiple fingers
 *
 * The implementation detects the dominant orientation of the gesture:
 * - If horizontal movement is significantly greater than vertical, it's a horizontal gesture
 * - If vertical movement is significantly greater than horizontal, it's a vertical gesture
 * - Otherwise, it's a mixed gesture without orientation lock
 *
 * @param consume When true, the gesture consumes the changed pointer positions once the touch slop
 *                is exceeded. When false, nothing is consumed.
 * @param pass Pointer event pass where gesture detection starts (usually Initial)
 * @param onGesture Callback invoked with :
 *   - [Offset] - the centroid position of the gesture
 *   - [Offset] - the pan/translation offset
 *   - [Float] - the zoom factor (1.0 = no zoom, >1.0 = zoom in, <1.0 = zoom out), or the vertical scroll delta for scroll events
 *   - [Orientation?] - the detected gesture orientation (horizontal/vertical) or null for mixed
 *   - [PointerEventType] - Scroll for scroll events, otherwise the type of the event that started the gesture
 *   - [List<PointerInputChange>] - list of pointer inputs involved in the gesture
 */
suspend fun PointerInputScope.detectTransformGestures(
    consume: Boolean = true,
    pass: PointerEventPass = PointerEventPass.Initial,
    onGesture: (centroid: Offset,
                pan: Offset,
                zoom: Float,
                orientation: Orientation?,
                eventType: PointerEventType,
                changes: List<PointerInputChange>) -> Unit
) {
    awaitEachGesture {
        // Wait for the first pointer event
        val firstPointerEvent = awaitPointerEvent(pass)

        // Handle scroll events immediately (mouse wheel or trackpad)
        if (firstPointerEvent.type == PointerEventType.Scroll) {
            val change = firstPointerEvent.changes.first()
            onGesture(
                /* centroid = */ change.position,
                /* pan = */ firstPointerEvent.calculatePan(),
                /* zoom = */ change.scrollDelta.y,  // Scroll Y delta used as zoom
                /* orientation = */ null,
                /* eventType = */ firstPointerEvent.type,
                /* changes = */ firstPointerEvent.changes
            )
            // A scroll is handled as a one-event gesture, with its Y delta passed in the zoom
            // slot.
            return@awaitEachGesture
        }

        // Only handle press events (start of gesture)
        if (firstPointerEvent.type != PointerEventType.Press) {
            // Gestures that do not start with Press, such as hover moves, are ignored.
            return@awaitEachGesture
        }

        // Initialize gesture tracking variables
        var totalZoom = 1F           // Accumulated zoom factor
        var isTransforming = false   // Whether we've exceeded the touch slop threshold
        val touchSlop = viewConfiguration.touchSlop

        do {
            val event = awaitPointerEvent(pass)
            // A change consumed by another handler ends this gesture, and the loop condition below
            // exits.
            val canceled = event.changes.fastAny { it.isConsumed }

            if (!canceled) {
                // Handle scroll events during the gesture
                if (event.type == PointerEventType.Scroll) {
                    val change = event.changes.first()
                    onGesture(
                        /* centroid = */ change.position,
                        /* pan = */ event.calculatePan(),
                        /* zoom = */ change.scrollDelta.y,
                        /* orientation = */ null,
                        /* eventType = */ event.type,
                        /* changes = */ event.changes
                    )
                } else {
                    // Calculate zoom and pan changes for this event
                    val zoomChange = event.calculateZoom()
                    val panChange = event.calculatePan()

                    // Check if we've exceeded the touch slop threshold
                    if (!isTransforming) {
                        // totalZoom only grows until the slop is crossed. After that it is never
                        // updated, so it only serves to start transforming.
                        totalZoom *= zoomChange
                        // Calculate how much the zoom has changed from unity in pixels
                        val zoomMotion = (1 - totalZoom).absoluteValue * event.calculateCentroidSize(useCurrent = false)

                        // Only start transforming once we've moved beyond the touch slop
                        if (zoomMotion > touchSlop) {
                            // Once set, this stays true until every pointer is lifted, so later
                            // small zoom steps are reported too.
                            isTransforming = true
                        }
                    }

                    // Pan is reported only together with a zoom change, so a pure pan whose zoom
                    // is exactly 1 produces no callback, although its moves are still consumed
                    // below.
                    if (isTransforming) {
                        // Report the gesture if the zoom changed
                        if (zoomChange != 1F) {
                            // useCurrent = false takes the centroid from previous positions,
                            // matching the size used for the slop check.
                            val centroid = event.calculateCentroid(useCurrent = false)

                            // Determine gesture orientation based on movement direction
                            var horizontalMovement = 0f
                            var verticalMovement = 0f

                            // Absolute deltas are summed over all pointers, so fingers moving in
                            // opposite directions add up rather than cancel out.
                            event.changes.fastForEach { change ->
                                val previous = change.previousPosition
                                val current = change.position
                                val deltaX = current.x - previous.x
                                val deltaY = current.y - previous.y
                                horizontalMovement += abs(deltaX)
                                verticalMovement += abs(deltaY)
                            }

                            // If one direction is more than 2x the other, consider it dominant
                            val orientation = when {
                                // The 2x ratio decides orientation. For example, 30 px horizontal
                                // against 10 px vertical gives Horizontal, while 15 against 10
                                // gives null. No movement at all also gives null.
                                horizontalMovement > verticalMovement * 2f -> Orientation.Horizontal
                                verticalMovement > horizontalMovement * 2f -> Orientation.Vertical
                                else -> null  // Mixed movement, no clear orientation
                            }

                            // firstPointerEvent.type is always Press here, because every other
                            // first event has already returned.
                            onGesture(
                                /* centroid = */ centroid,
                                /* pan = */ panChange,
                                /* zoom = */ zoomChange,
                                /* orientation = */ orientation,
                                /* eventType = */ firstPointerEvent.type,
                                /* changes = */ event.changes
                            )
                        }

                        // Consume all position changes if requested
                        if (consume) {
                            // Only moved pointers are consumed. Other detectors then see these
                            // changes as consumed.
                            event.changes.fastForEach {
                                if (it.positionChanged()) {
                                    it.consume()
                                }
                            }
                        }
                    }
                }
            }
        } while (!canceled && event.changes.fastAny { it.pressed })
    }
}

/**
 * A suspend function that detects drag gestures without consuming the pointer events
 * reported during the drag.
 *
 * The function detects:
 * - **Drag start**: When a pressed pointer moves beyond the touch slop threshold
 * - **Drag**: Continuous position updates as the pointer moves
 * - **Drag end**: When the tracked pointer is lifted and no other pointer is pressed
 * - **Drag cancel**: If the gesture is interrupted
 *
 * @param onDragStart Callback invoked when a drag gesture begins, with the initial pointer position
 * @param onDragEnd Callback invoked when the drag gesture completes
 * @param onDragCancel Callback invoked when the drag gesture is cancelled
 * @param onDrag Callback invoked for each drag event with the pointer change and drag delta
 */
suspend fun PointerInputScope.detectDragGesturesUnconsumed(
    onDragStart: (position: Offset) -> Unit = {},
    onDragEnd: () -> Unit = {},
    onDragCancel: () -> Unit = {},
    onDrag: (
        change: PointerInputChange,
        dragAmount: Offset
    ) -> Unit
) {
    awaitEachGesture {
        // Wait for the first touch down event
        val down = awaitFirstDown(false)
        var drag: PointerInputChange?
        var overSlop = Offset.Zero

        // This retries while the returned change is not consumed. Null means the pointer was
        // lifted or canceled.
        do {
            // Wait for the touch slop to be exceeded, consuming the change that crossed it
            drag = awaitPointerSlopOrCancellation(down.id, down.type) { change, over ->
                change.consume()
                // The amount past the slop becomes the first drag delta reported in onDrag.
                overSlop = over
            }
        } while (drag != null && !drag.isConsumed)

        // No drag started yet: keep watching while pointers stay pressed
        while (drag == null && currentEvent.changes.fastAny { it.pressed }) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            // This runs in the Final pass, after other handlers. An event consumed elsewhere while
            // a pointer is still down is skipped rather than ending the wait.
            if (event.changes.fastAny { it.isConsumed } && event.changes.fastAny { it.pressed }) {
                continue
            }
            if (event.changes.fastAny { it.pressed }) {
                // Measure the slop from the position of the initial down event
                val initialPositionChange =
                    (event.changes.firstOrNull()?.position ?: Offset.Zero) - down.position
                // Here overSlop is the whole position change of the crossing event, not the amount
                // past the slop.
                drag = awaitPointerSlopOrCancellation(down.id, down.type, initialPositionChange) { change, _ ->
                    overSlop = change.positionChange()
                }
            }
        }

        // Handle drag gesture start
        if (drag != null) {
            // Notify drag start at the initial pointer position
            onDragStart.invoke(down.position)
            // Report initial drag with accumulated offset
            onDrag(drag, overSlop)

            // Continue tracking the drag
            val upEvent = drag(drag.id, onDrag)

            // Notify completion or cancellation
            if (upEvent == null) {
                // drag returns null when tracking is canceled instead of ending with a lift.
                onDragCancel.invoke()
            } else {
                onDragEnd.invoke()
            }
        }
    }
}

/**
 * Waits until the pointer moves past the touch slop, measured from [initialPositionChange], and
 * calls [onPointerSlopReached] with the change that crossed it and the amount past the slop.
 *
 * @return the change that crossed the slop, or null when every pointer is lifted or the change
 * was consumed by another handler first. When the tracked pointer is lifted while another stays
 * pressed, that one is tracked instead.
 */
internal suspend fun AwaitPointerEventScope.awaitPointerSlopOrCancellation(
    pointerId: PointerId,
    pointerType: PointerType,
    initialPositionChange: Offset = Offset.Zero,
    onPointerSlopReached: (change: PointerInputChange, overSlop: Offset) -> Unit,
): PointerInputChange? {
    // The same slop applies to every pointerType.
    val touchSlop = viewConfiguration.touchSlop
    val touchSlopDetector = TouchSlopDetector(initialPositionChange)
    var pointer = pointerId
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.fastFirstOrNull { it.id == pointer } ?: return null
        if (change.isConsumed) {
            return null
        }
        if (change.changedToUpIgnoreConsumed()) {
            pointer = event.changes.fastFirstOrNull { it.pressed }?.id ?: return null
        } else {
            val overSlop = touchSlopDetector.getPostSlopOffset(change.positionChange(), touchSlop)
            if (overSlop.isSpecified) {
                onPointerSlopReached(change, overSlop)
                return change
            }
        }
    }
}

/**
 * Reports every move of the pointer to [onDrag] with its position change, without consuming it.
 *
 * @return the change that lifted the last pressed pointer, or null when a change was consumed by
 * another handler, which cancels the drag.
 */
internal suspend fun AwaitPointerEventScope.drag(
    pointerId: PointerId,
    onDrag: (change: PointerInputChange, dragAmount: Offset) -> Unit,
): PointerInputChange? {
    var pointer = pointerId
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.fastFirstOrNull { it.id == pointer } ?: return null
        if (change.isConsumed) {
            return null
        }
        if (change.changedToUpIgnoreConsumed()) {
            pointer = event.changes.fastFirstOrNull { it.pressed }?.id ?: return change
        } else if (change.positionChanged()) {
            onDrag(change, change.positionChange())
        }
    }
}
