package com.norbefen.charts.line.view

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.norbefen.charts.common.model.ChartPixel
import com.norbefen.charts.line.animation.LineChartAnimations
import com.norbefen.charts.line.graphics.LineChartDrawHelper
import com.norbefen.charts.line.model.LineChartData

/**
 * Draws the left and then the right offset lines: stroke, optional fill to the bottom edge, then
 * optional per-point drawing. A reveal animation can clip them horizontally, and a growth
 * animation can raise their points. A null State value skips that side.
 */
private fun Modifier.lineChartDrawWithCache(
    drawOnChart: ((ContentDrawScope, LineChartDrawHelper) -> Unit)?,
    drawHelper: LineChartDrawHelper,
    animations: LineChartAnimations,
    density: Density,
    leftOffsetLines: State<List<LineChartData.OffsetLine>?>,
    drawOnEachPoint: ((DrawScope, LineChartDrawHelper, tag: Any?, pointIndex: Int, origin: Offset, currentY: Float) -> Unit)?,
    rightOffsetLines: State<List<LineChartData.OffsetLine>?>
) = drawWithCache {
    // One path object is built once per cache and reused for every line in every frame. Each line
    // must reset it after drawing, or the next line's points are appended and earlier lines are
    // drawn again.
    val dirtyLinePath = Path()
    onDrawWithContent {
        val revealProgress = animations.reveal
        val growthProgress = animations.growth

        // Chart decorations are drawn before the lines, so the lines appear on top of them. They
        // are never affected by the reveal clip.
        drawOnChart?.invoke(this, drawHelper)

        val clipRectLeft: Float
        val clipRectTop: Float
        val clipRectRight: Float
        val clipRectBottom: Float
        if (revealProgress != null) {
            clipRectLeft = -with(density) { revealProgress.rectHorizontalPadding.toPx() }
            // The right edge grows with reveal progress from 0 to the full width plus the
            // horizontal padding. For example, width 300 px, padding 10 px and progress 0.5 give
            // left -10 and right 155.
            clipRectRight = (-clipRectLeft + size.width) * (revealProgress.value)
            clipRectTop = -with(density) { revealProgress.rectVerticalPadding.toPx() }
            // The vertical padding extends the clip above and below the canvas so thick strokes
            // and caps at the edges are not cut off.
            clipRectBottom = -clipRectTop + size.height
        } else {
            // These zeros never reach clipRect, because clipping only runs when revealProgress is
            // not null.
            clipRectLeft = 0f
            clipRectTop = 0f
            clipRectRight = 0f
            clipRectBottom = 0f
        }

        // Lines are only clipped while the reveal animation is still running
        val isClipEnabled = revealProgress != null && revealProgress.value < 1f
        // Intersect limits drawing to inside the reveal rectangle.
        val clipOperation = ClipOp.Intersect

        if (isClipEnabled) {
            val originalDrawSize = drawContext.size
            // The canvas state is saved so the reveal clip applies only to the offset lines.
            drawContext.canvas.save()
            try {
                drawContext.transform.clipRect(
                    clipRectLeft, clipRectTop, clipRectRight, clipRectBottom, clipOperation
                )
                leftOffsetLines.value?.forEach { offsetLine ->

                    offsetLine.offsets.forEachIndexed { i, offset ->
                        // While growing, points rise from the bottom edge to their final height
                        val animatedOffsetY = growthProgress?.let {
                            val startY = this.size.height
                            val finalY = offset.y
                            // Growth progress 0 puts the point on the bottom edge and 1 puts it at
                            // its final y. For example, height 200, final y 50 and progress 0.25
                            // give 200 + (50 - 200) * 0.25 = 162.5.
                            val currentY =
                                startY + (finalY - startY) * growthProgress.animatable.value
                            currentY
                        } ?: offset.y

                        // The first point starts a new subpath and each later point joins the
                        // previous one.
                        if (i == 0) {
                            dirtyLinePath.moveTo(offset.x, animatedOffsetY)
                        } else {
                            dirtyLinePath.lineTo(offset.x, animatedOffsetY)
                        }

                    }
                    // Stroke width is converted from thickness to pixels with the current draw
                    // density on every frame.
                    drawPath(
                        path = dirtyLinePath,
                        brush = offsetLine.customization.brush,
                        alpha = offsetLine.customization.alpha,
                        style = Stroke(
                            width = offsetLine.customization.thickness.toPx(),
                            miter = offsetLine.customization.miter,
                            cap = offsetLine.customization.cap,
                            join = offsetLine.customization.join,
                            pathEffect = offsetLine.customization.pathEffect
                        ),
                        colorFilter = offsetLine.customization.colorFilter,
                        blendMode = offsetLine.customization.blendMode
                    )

                    offsetLine.fillCustomization?.let { fillCustomization ->
                        if (offsetLine.offsets.isNotEmpty()) {
                            // The fill reuses the stroked outline and extends it down to the
                            // bottom edge, at the last point's x and then the first point's x. For
                            // example, points at x 20 and x 280 give a shape closed along the
                            // bottom from 280 back to 20.
                            dirtyLinePath.lineTo(offsetLine.offsets.last().x, size.height)
                            dirtyLinePath.lineTo(offsetLine.offsets.first().x, size.height)
                            dirtyLinePath.close()
                            // The fill is drawn after the stroke, so it paints over the stroked
                            // line.
                            drawPath(
                                path = dirtyLinePath,
                                brush = fillCustomization.brush,
                                alpha = fillCustomization.alpha,
                                style = Fill,
                                colorFilter = fillCustomization.colorFilter,
                                blendMode = fillCustomization.blendMode
                            )
                        }
                    }
                    // Clears this line's stroke and fill outline so the next line starts from an
                    // empty path.
                    dirtyLinePath.reset()

                    drawOnEachPoint?.let { drawing ->
                        offsetLine.offsets.forEachIndexed { index, offset ->
                            val animatedOffsetY = growthProgress?.let {
                                val startY = this.size.height
                                val finalY = offset.y
                                val currentY =
                                    startY + (finalY - startY) * growthProgress.animatable.value
                                currentY
                            } ?: offset.y

                            // The callback gets the final, unanimated point as origin, and the
                            // animated y separately as currentY, so it can follow the growth
                            // animation.
                            drawing.invoke(
                                this,
                                drawHelper,
                                offsetLine.tag,
                                index,
                                Offset(offset.x, offset.y),
                                animatedOffsetY
                            )
                        }
                    }
                }

                // Right lines are drawn after left lines, so they overlap the left ones wherever
                // both cover the same pixels.
                rightOffsetLines.value?.forEach { offsetLine ->

                    offsetLine.offsets.forEachIndexed { i, offset ->
                        val animatedOffsetY = growthProgress?.let {
                            val startY = this.size.height
                            val finalY = offset.y
                            val currentY =
                                startY + (finalY - startY) * growthProgress.animatable.value
                            currentY
                        } ?: offset.y

                        if (i == 0) {
                            dirtyLinePath.moveTo(offset.x, animatedOffsetY)
                        } else {
                            dirtyLinePath.lineTo(offset.x, animatedOffsetY)
                        }

                    }
                    drawPath(
                        path = dirtyLinePath,
                        brush = offsetLine.customization.brush,
                        alpha = offsetLine.customization.alpha,
                        style = Stroke(
                            width = offsetLine.customization.thickness.toPx(),
                            miter = offsetLine.customization.miter,
                            cap = offsetLine.customization.cap,
                            join = offsetLine.customization.join,
                            pathEffect = offsetLine.customization.pathEffect
                        ),
                        colorFilter = offsetLine.customization.colorFilter,
                        blendMode = offsetLine.customization.blendMode
                    )

                    offsetLine.fillCustomization?.let { fillCustomization ->
                        if (offsetLine.offsets.isNotEmpty()) {
                            dirtyLinePath.lineTo(offsetLine.offsets.last().x, size.height)
                            dirtyLinePath.lineTo(offsetLine.offsets.first().x, size.height)
                            dirtyLinePath.close()
                            drawPath(
                                path = dirtyLinePath,
                                brush = fillCustomization.brush,
                                alpha = fillCustomization.alpha,
                                style = Fill,
                                colorFilter = fillCustomization.colorFilter,
                                blendMode = fillCustomization.blendMode
                            )
                        }
                    }
                    dirtyLinePath.reset()

                    drawOnEachPoint?.let { drawing ->
                        offsetLine.offsets.forEachIndexed { index, offset ->
                            val animatedOffsetY = growthProgress?.let {
                                val startY = this.size.height
                                val finalY = offset.y
                                val currentY =
                                    startY + (finalY - startY) * growthProgress.animatable.value
                                currentY
                            } ?: offset.y

                            drawing.invoke(
                                this,
                                drawHelper,
                                offsetLine.tag,
                                index,
                                Offset(offset.x, offset.y),
                                animatedOffsetY
                            )
                        }
                    }
                }

            } finally {
                // This runs in finally, so the clip is removed and the saved size is put back even
                // if a callback throws. drawContent and later frames are never clipped.
                drawContext.canvas.restore()
                drawContext.size = originalDrawSize
            }
        } else {
            // With the reveal finished or absent, the lines are drawn the same way as above but
            // without a clip or a saved canvas state.
            leftOffsetLines.value?.forEach { offsetLine ->

                offsetLine.offsets.forEachIndexed { i, offset ->
                    val animatedOffsetY = growthProgress?.let {
                        val startY = this.size.height
                        val finalY = offset.y
                        val currentY =
                            startY + (finalY - startY) * growthProgress.animatable.value
                        currentY
                    } ?: offset.y

                    if (i == 0) {
                        dirtyLinePath.moveTo(offset.x, animatedOffsetY)
                    } else {
                        dirtyLinePath.lineTo(offset.x, animatedOffsetY)
                    }

                }
                drawPath(
                    path = dirtyLinePath,
                    brush = offsetLine.customization.brush,
                    alpha = offsetLine.customization.alpha,
                    style = Stroke(
                        width = offsetLine.customization.thickness.toPx(),
                        miter = offsetLine.customization.miter,
                        cap = offsetLine.customization.cap,
                        join = offsetLine.customization.join,
                        pathEffect = offsetLine.customization.pathEffect
                    ),
                    colorFilter = offsetLine.customization.colorFilter,
                    blendMode = offsetLine.customization.blendMode
                )
                offsetLine.fillCustomization?.let { fillCustomization ->
                    if (offsetLine.offsets.isNotEmpty()) {
                        dirtyLinePath.lineTo(offsetLine.offsets.last().x, size.height)
                        dirtyLinePath.lineTo(offsetLine.offsets.first().x, size.height)
                        dirtyLinePath.close()
                        drawPath(
                            path = dirtyLinePath,
                            brush = fillCustomization.brush,
                            alpha = fillCustomization.alpha,
                            style = Fill,
                            colorFilter = fillCustomization.colorFilter,
                            blendMode = fillCustomization.blendMode
                        )
                    }
                }
                dirtyLinePath.reset()

                drawOnEachPoint?.let { drawing ->
                    offsetLine.offsets.forEachIndexed { index, offset ->
                        val animatedOffsetY = growthProgress?.let {
                            val startY = this.size.height
                            val finalY = offset.y
                            val currentY =
                                startY + (finalY - startY) * growthProgress.animatable.value
                            currentY
                        } ?: offset.y

                        drawing.invoke(
                            this,
                            drawHelper,
                            offsetLine.tag,
                            index,
                            Offset(offset.x, offset.y),
                            animatedOffsetY
                        )
                    }
                }
            }

            rightOffsetLines.value?.forEach { offsetLine ->

                offsetLine.offsets.forEachIndexed { i, offset ->
                    val animatedOffsetY = growthProgress?.let {
                        val startY = this.size.height
                        val finalY = offset.y
                        val currentY =
                            startY + (finalY - startY) * growthProgress.animatable.value
                        currentY
                    } ?: offset.y

                    if (i == 0) {
                        dirtyLinePath.moveTo(offset.x, animatedOffsetY)
                    } else {
                        dirtyLinePath.lineTo(offset.x, animatedOffsetY)
                    }

                }
                drawPath(
                    path = dirtyLinePath,
                    brush = offsetLine.customization.brush,
                    alpha = offsetLine.customization.alpha,
                    style = Stroke(
                        width = offsetLine.customization.thickness.toPx(),
                        miter = offsetLine.customization.miter,
                        cap = offsetLine.customization.cap,
                        join = offsetLine.customization.join,
                        pathEffect = offsetLine.customization.pathEffect
                    ),
                    colorFilter = offsetLine.customization.colorFilter,
                    blendMode = offsetLine.customization.blendMode
                )

                offsetLine.fillCustomization?.let { fillCustomization ->
                    if (offsetLine.offsets.isNotEmpty()) {
                        dirtyLinePath.lineTo(offsetLine.offsets.last().x, size.height)
                        dirtyLinePath.lineTo(offsetLine.offsets.first().x, size.height)
                        dirtyLinePath.close()
                        drawPath(
                            path = dirtyLinePath,
                            brush = fillCustomization.brush,
                            alpha = fillCustomization.alpha,
                            style = Fill,
                            colorFilter = fillCustomization.colorFilter,
                            blendMode = fillCustomization.blendMode
                        )
                    }
                }
                dirtyLinePath.reset()

                drawOnEachPoint?.let { drawing ->
                    offsetLine.offsets.forEachIndexed { index, offset ->
                        val animatedOffsetY = growthProgress?.let {
                            val startY = this.size.height
                            val finalY = offset.y
                            val currentY =
                                startY + (finalY - startY) * growthProgress.animatable.value
                            currentY
                        } ?: offset.y

                        drawing.invoke(
                            this,
                            drawHelper,
                            offsetLine.tag,
                            index,
                            Offset(offset.x, offset.y),
                            animatedOffsetY
                        )
                    }
                }
            }
        }

        // The composable's own content is drawn last, above every line and outside any clip.
        drawContent()
    }
}

// Tracks the size of the clicked point view and places it at the clicked point
private fun Modifier.clickedPointViewPosition(
    pointClick: LineChartData.PointClick,
    canvasSize: MutableState<IntSize>,
    viewSize: MutableState<IntSize>,
    clickedPointOffset: State<ChartPixel?>
) = onSizeChanged { viewSize.value = it }
    .offset {
        // The clicked point must not be null whenever the offset is computed; otherwise !! throws
        // a NullPointerException. The modifier should only be applied while a point is clicked.
        pointClick.getViewOffset(
            this,
            canvasSize.value,
            viewSize.value,
            clickedPointOffset.value!!
        )
    }
