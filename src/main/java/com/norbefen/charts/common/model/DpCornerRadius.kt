/*
 * Stores a corner radius in Dp, with y defaulting to x so that one argument gives a circular
 * corner. toCornerRadius converts both radii to pixels using the given density.
 */
package com.norbefen.charts.common.model

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
data class DpCornerRadius(val x: Dp, val y: Dp = x) {

    companion object {
        val Zero = DpCornerRadius(0.dp)
    }

    internal fun toCornerRadius(density: Density) = with(density) {
        CornerRadius(
            x = x.toPx(),
            y = y.toPx(),
        )
    }
}
