package com.norbefen.charts.common.extension

import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect

/**
 * Clips all rendering done in [block] to the given rectangle under this [DrawScope] if clipping is enabled.
 * The rectangle is combined with any previously-established clipping regions according to [clipOp].
 * Draw calls outside of the clipped region may be ignored.
 * In canvas terms: we perform a `save()`, `clip()`, draw stuff, `restore()` in that order.
 *
 * It uses [DrawScope.clipRect] when clipping is enabled.
 * Otherwise, simply runs [block] on the unclipped canvas.
 */
internal inline fun DrawScope.clipRect(
    enabled: Boolean,
    left: Float = 0f,
    top: Float = 0f,
    right: Float = size.width,
    bottom: Float = size.height,
    clipOp: ClipOp = ClipOp.Intersect,
    block: DrawScope.() -> Unit
) = if (enabled) {
    // Resolves to Compose's DrawScope.clipRect, since these arguments carry no enabled flag.
    clipRect(left, top, right, bottom, clipOp) {
        block()
    }
} else {
    // With clipping off, block may draw outside left, top, right and bottom.
    block()
}
