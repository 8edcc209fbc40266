/*
 * Drives the chart's gesture detectors with Compose test input on a 300 dp box and checks what
 * they report. Two pointerInput blocks sit on the same box, detectTransformGestures first and
 * detectDragGesturesUnconsumed second, so a test can see how one affects the other. Their
 * callbacks append to the gestures and drags lists, and the assertions read those lists after
 * waitForIdle. Each UI test calls setContent before it sends input. One test calls
 * TouchSlopDetector directly, with no UI.
 */
package com.norbefen.charts.common

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.unit.dp
import com.norbefen.charts.common.extension.TouchSlopDetector
import com.norbefen.charts.common.extension.detectDragGesturesUnconsumed
import com.norbefen.charts.common.extension.detectTransformGestures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class GestureHelpersTest {

    @get:Rule
    val rule = createComposeRule()

    /**
     * One transform callback: the zoom value, the orientation, the pointer event type and the
     * number of changes in the event. As a data class, whole lists of these can be compared with
     * assertEquals.
     */
    private data class Gesture(val zoom: Float, val orientation: Orientation?, val type: PointerEventType, val pointers: Int)

    /**
     * The callbacks in setContent fill both lists. JUnit makes a new test class instance for each
     * test, so every test starts with both lists empty.
     */
    private val gestures = mutableListOf<Gesture>()
    private val drags = mutableListOf<String>()

    /**
     * Drag events are logged as short strings that hold only the x part, truncated to Int, so
     * tests can compare exact sequences such as "start 10" and "drag 5".
     */
    private fun setContent() = rule.setContent {
        Box(
            Modifier.size(300.dp).testTag("box")
                .pointerInput(Unit) {
                    detectTransformGestures { _, _, zoom, orientation, type, changes ->
                        gestures += Gesture(zoom, orientation, type, changes.size)
                    }
                }
                .pointerInput(Unit) {
                    detectDragGesturesUnconsumed(
                        onDragStart = { drags += "start ${it.x.toInt()}" },
                        onDragEnd = { drags += "end" },
                        onDragCancel = { drags += "cancel" },
                        onDrag = { _, amount -> drags += "drag ${amount.x.toInt()}" },
                    )
                }
        )
    }

    @Test
    fun wheelScrollReportsItsDeltaAsScroll() {
        setContent()
        // One wheel step of -3 is expected to arrive unchanged as the zoom value, with no
        // orientation, type Scroll and a single pointer.
        rule.onNodeWithTag("box").performMouseInput { moveTo(center); scroll(-3f) }
        rule.waitForIdle()
        assertEquals(listOf(Gesture(-3f, null, PointerEventType.Scroll, 1)), gestures)
    }

    @Test
    fun pinchReportsZoomFactorAndOrientation() {
        setContent()
        rule.onNodeWithTag("box").performTouchInput {
            // Finger 0 moves from x 140 to 40 and finger 1 from 160 to 260, both on y 150, so
            // their span grows along x from 20 to 220 px.
            pinch(Offset(140f, 150f), Offset(40f, 150f), Offset(160f, 150f), Offset(260f, 150f))
        }
        rule.waitForIdle()
        assertTrue(gestures.isNotEmpty())
        assertTrue(gestures.all { it.orientation == Orientation.Horizontal && it.pointers == 2 && it.type == PointerEventType.Press })
        // The zoom factors of the single events multiply to the overall scale. The span grows 11
        // times, well above the bound of 5.
        assertTrue(gestures.fold(1f) { total, it -> total * it.zoom } > 5f)
        // The consumed moves cancel the drag that the first finger could have started.
        assertTrue("end" !in drags)
    }

    @Test
    fun dragReportsStartAmountsPastTheSlopAndEnd() {
        setContent()
        // The slop is read from the node's own view configuration, so the moves below are sized
        // against whatever slop the test environment uses.
        val slop = rule.onNodeWithTag("box").fetchSemanticsNode().layoutInfo.viewConfiguration.touchSlop
        rule.onNodeWithTag("box").performTouchInput {
            down(Offset(10f, 10f))
            // Slop plus 5 crosses the threshold in one move. The drag should start at the down
            // position, x 10, and its first amount should be only the 5 px past the slop.
            moveBy(Offset(slop + 5f, 0f))
            moveBy(Offset(20f, 0f))
            up()
        }
        rule.waitForIdle()
        // The second move of 20 is reported in full, and lifting the finger ends the drag normally
        // instead of cancelling it.
        assertEquals(listOf("start 10", "drag 5", "drag 20", "end"), drags)
    }

    @Test
    fun slopPreviewOverflowComesFromThePreviewedChange() {
        // The detector starts from (3, 4), which has length 5. A preview of (6, 8) with slop 5
        // should return the whole change as overflow, since the starting part alone already
        // reaches the slop.
        val detector = TouchSlopDetector(Offset(3f, 4f))
        assertEquals(Offset(6f, 8f), detector.getPostSlopOffset(Offset(6f, 8f), 5f, shouldCommit = false))
        // With shouldCommit false the preview is not kept. The total is still (3, 4), length 5,
        // which stays under a slop of 6 and gives Unspecified.
        assertEquals(Offset.Unspecified, detector.getPostSlopOffset(Offset.Zero, 6f, shouldCommit = false))
    }

    @Test
    fun secondFingerPinchCancelsTheDrag() {
        setContent()
        rule.onNodeWithTag("box").performTouchInput {
            // Finger 0 goes down and moves 40 px right before finger 1 lands, so a drag can begin
            // on the first finger alone.
            down(0, Offset(100f, 150f))
            moveBy(0, Offset(40f, 0f))
            down(1, Offset(200f, 150f))
            // Each step moves the two fingers 10 px apart in opposite directions along x, which
            // makes a horizontal pinch.
            repeat(5) {
                updatePointerBy(0, Offset(-10f, 0f))
                updatePointerBy(1, Offset(10f, 0f))
                move()
            }
            up(0)
            up(1)
        }
        rule.waitForIdle()
        // The drag start reports the down position, x 100, not the point where the slop was
        // crossed. The drag should end in cancel once the second finger pinches.
        assertEquals("start 100", drags.first())
        assertEquals("cancel", drags.last())
    }
}
