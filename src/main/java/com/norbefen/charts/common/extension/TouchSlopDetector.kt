package com.norbefen.charts.common.extension

import androidx.compose.ui.geometry.Offset

internal class TouchSlopDetector(
    initialPositionChange: Offset = Offset.Zero
) {
    /**
     * Sum of all committed position changes since construction or the last reset.
     */
    private var totalPositionChange = initialPositionChange

    fun Offset.mainAxis() = y
    fun Offset.crossAxis() = x

    /**
     * Processes an incoming position change and determines whether
     * the accumulated movement qualifies as a drag gesture.
     *
     * It returns an [Offset] containing the post-slop overflow
     * (how much movement occurred beyond the touch slop threshold).
     *
     * If the drag has **not** exceeded the slop threshold,
     * `Offset.Unspecified` is returned.
     *
     * ### Overflow calculation
     * The overflow is **not** simply the delta beyond the threshold.
     * Instead, it is intended to provide a smooth transition
     * so the dragged component does not visually jump when the touch slop is exceeded.
     * This is achieved by subtracting from the total position change the part of it
     * whose magnitude just meets the touch slop threshold.
     *
     * @param positionChange The [Offset] representing the movement since the last frame.
     * @param touchSlop The slop threshold exceeding which will qualify the gesture as a drag.
     * @param shouldCommit If `true`, adds `positionChange` to the internally accumulated position change.
     *
     * @return An [Offset] containing the post-slop overflow.
     *         Returns `Offset.Unspecified` if the slop threshold is not exceeded.
     */
    fun getPostSlopOffset(
        positionChange: Offset,
        touchSlop: Float,
        shouldCommit: Boolean = true,
    ): Offset {
        // With shouldCommit false the change is only previewed and the accumulator is untouched,
        // so the same change is not counted twice.
        val finalChange = if (shouldCommit) {
            totalPositionChange += positionChange
            totalPositionChange
        } else {
            totalPositionChange + positionChange
        }

        // The >= means a movement exactly equal to touchSlop already counts as a drag.
        val hasCrossedSlop = finalChange.getDistance() >= touchSlop

        return if (hasCrossedSlop) {
            calculatePostSlopOffset(finalChange, touchSlop)
        } else {
            Offset.Unspecified
        }
    }

    /**
     * Discards all accumulated movement; the argument seeds the next accumulation.
     */
    fun reset(initialPositionAccumulator: Offset = Offset.Zero) {
        totalPositionChange = initialPositionAccumulator
    }

    /**
     * Example: total (6, 8) has length 10; with touchSlop 5 the slop part is (3, 4), leaving
     * overflow (3, 4).
     */
    private fun calculatePostSlopOffset(finalChange: Offset, touchSlop: Float): Offset {
        // Scale the total position change down to the length of the touch slop
        val touchSlopOffset = finalChange / finalChange.getDistance() * touchSlop

        // Subtract magnitude of touchSlop part of the position change
        // to prevent a jump when passed the threshold.
        return finalChange - touchSlopOffset
    }
}
