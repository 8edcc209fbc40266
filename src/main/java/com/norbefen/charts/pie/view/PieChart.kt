/*
 * Draws a pie or donut chart on a Compose Canvas from PieChartData, with optional scale and growth
 * animations and optional labels joined to their slices by leader lines. PieChart caches the value
 * total and the measured label text, then draws each slice in turn. For every slice it builds one
 * shared Path, fills it, optionally strokes a border clipped to it, and resets it. It then calls
 * drawOnEachSlice and drawLabel, which reuses the same Path for the leader line and resets it
 * again. A chart with a single slice is drawn as a full ring instead of a wedge.
 */
package com.norbefen.charts.pie.view

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import com.norbefen.charts.pie.animation.PieChartAnimations
import com.norbefen.charts.pie.model.PieChartData
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * drawOnEachSlice receives the scope, slice tag, center x and y, outer and inner radius, and an
 * angle in radians. For several slices that angle is the slice's middle; for a single slice it is
 * the start angle.
 */
@Composable
fun PieChart(
    modifier: Modifier,
    data: PieChartData,
    animations: PieChartAnimations = PieChartAnimations.None,
    drawOnEachSlice: ((DrawScope, Int, Float, Float, Float, Float, Double) -> Unit)? = null,//sliceTag, x, y, radiusOuter, radiusInner, averageAngleRad
) {
    val slices = data.slices

    // Recomputed only when the slices list changes; the multi-slice loop divides each value by
    // this sum.
    val totalValue by remember(slices) { derivedStateOf { slices.sumOf { it.value } } }

    val labelCustomization = data.labelCustomization

    // Keyed by label text, so slices sharing a label share one measurement. drawLabel looks labels
    // up here, so this must be built under the same labelCustomization check used before drawing.
    val textLayouts by remember(slices, labelCustomization) {
        derivedStateOf {
            if (labelCustomization != null) {
                buildMap {
                    slices.forEach { pieData ->
                        pieData.label?.let {
                            put(it, labelCustomization.textMeasurer.measure(it))
                        }
                    }
                }
            } else emptyMap()
        }
    }

    // A single Path is reused for every slice and leader line, so each user resets it after
    // drawing.
    val path = remember { Path() }
    Canvas(modifier) {
        val centerX = center.x
        val centerY = center.y

        // The smaller half-dimension keeps the chart inside the canvas, e.g. 400x300 with
        // percentage 0.9 gives 150 * 0.9 = 135.
        val largestRadiusOuter = min(centerX, centerY) * data.outerRadiusPercentage
        val scaleAnimationValue = animations.scale?.value ?: 1f
        val radiusOuter = largestRadiusOuter * scaleAnimationValue
        val radiusInner = radiusOuter * data.innerRadiusPercentage

        // A single slice sweeps 360 degrees, where a wedge's start and end would coincide, so it
        // is drawn as a ring instead.
        if (data.slices.size == 1) {
            val firstSlice = data.slices[0]

            val animationValue = animations.growth?.value ?: 1f

            val sweepAngle = 360f * animationValue

            val outerRect = Rect(
                Offset(centerX - radiusOuter, centerY - radiusOuter),
                Size(radiusOuter * 2, radiusOuter * 2)
            )

            val innerRect = Rect(
                Offset(centerX - radiusInner, centerY - radiusInner),
                Size(radiusInner * 2, radiusInner * 2)
            )

            path.apply {
                // While growing, the outer arc starts a new contour and the inner arc runs back
                // the other way, so close() joins the two ends. At full size, two circles with
                // opposite direction let the inner one cut a hole under the non-zero fill rule.
                if (sweepAngle < 360f) {
                    arcTo(outerRect, data.startAngle, sweepAngle, true)
                    arcTo(
                        innerRect,
                        data.startAngle + sweepAngle,
                        -sweepAngle,
                        false
                    )
                } else {
                    addArc(outerRect, 0f, 360f)
                    addArc(innerRect, 0f, -360f)
                }
                close()
            }

            drawPath(path, firstSlice.color)

            // The stroke is twice the border thickness but clipped to the path, so only its inner
            // half shows and the border stays inside the slice.
            data.sliceBorder?.also { pieBorder ->
                clipPath(path, ClipOp.Intersect) {
                    drawPath(
                        path = path,
                        style = Stroke(pieBorder.thickness.toPx() * 2f),
                        color = pieBorder.color,
                    )
                }
            }

            // Reset before drawLabel adds the leader line to the same path.
            path.reset()

            val middleAngleInRad = data.startAngle * (PI / 180f)

            drawOnEachSlice?.invoke(
                this,
                firstSlice.tag,
                centerX,
                centerY,
                radiusOuter,
                radiusInner,
                middleAngleInRad
            )

            if (firstSlice.label != null && data.labelCustomization != null) {
                drawLabel(
                    centerX,
                    radiusOuter,
                    centerY,
                    path,
                    textLayouts,
                    firstSlice.label,
                    data.labelCustomization,
                    middleAngleInRad
                )
            }

        } else {
            // Starting half a gap in centers each gap on a slice boundary, e.g. startAngle -90 and
            // spacing 2 start the first slice at -89.
            var currentAngle = data.startAngle + (data.sliceSpacingDegrees / 2f)

            val animationValue = animations.growth?.value ?: 1f

            data.slices.forEach { pieData ->
                val sliceRatio = pieData.value / totalValue
                // Every slice gives up one full gap, e.g. values 1 and 3 with spacing 2 give 90-2
                // = 88 and 270-2 = 268 degrees.
                val sliceAngle = (sliceRatio * 360f).toFloat() - data.sliceSpacingDegrees
                // Growth scales each sweep, so animating slices stay packed from the start angle
                // and the rest of the circle is empty.
                val sweepAngle = sliceAngle * animationValue

                val startRad = currentAngle * (PI / 180f)
                val endRad = (currentAngle + sweepAngle) * (PI / 180f)

                // Inner-edge endpoints are computed explicitly because moveTo and lineTo need
                // points, not angles.
                val innerRadiusStartX = (centerX + radiusInner * cos(startRad)).toFloat()
                val innerRadiusStartY = (centerY + radiusInner * sin(startRad)).toFloat()

                val innerRadiusEndX = (centerX + radiusInner * cos(endRad)).toFloat()
                val innerRadiusEndY = (centerY + radiusInner * sin(endRad)).toFloat()

                path.apply {
                    // Because forceMoveTo is false, the outer arc joins to this inner start point
                    // with a straight edge.
                    moveTo(innerRadiusStartX, innerRadiusStartY)
                    arcTo(Rect(center, radiusOuter), currentAngle, sweepAngle, false)
                    lineTo(innerRadiusEndX, innerRadiusEndY)
                    arcTo(Rect(center, radiusInner), currentAngle + sweepAngle, -sweepAngle, false)
                    close()
                }

                drawPath(path, pieData.color)

                data.sliceBorder?.also { pieBorder ->
                    clipPath(path, ClipOp.Intersect) {
                        drawPath(
                            path = path,
                            style = Stroke(pieBorder.thickness.toPx() * 2f),
                            color = pieBorder.color,
                        )
                    }
                }

                path.reset()

                // The middle angle places the label and the callback. Kotlin's % can leave it
                // negative, which cos and sin accept.
                val middleAngle = currentAngle + sweepAngle / 2f
                val middleAngleInDegree = middleAngle % 360f
                val middleAngleInRad = middleAngleInDegree * (PI / 180f)

                drawOnEachSlice?.invoke(
                    this,
                    pieData.tag,
                    centerX,
                    centerY,
                    radiusOuter,
                    radiusInner,
                    middleAngleInRad
                )

                if (pieData.label != null && data.labelCustomization != null) {
                    drawLabel(
                        centerX,
                        radiusOuter,
                        centerY,
                        path,
                        textLayouts,
                        pieData.label,
                        data.labelCustomization,
                        middleAngleInRad
                    )
                }

                // The next slice starts after this sweep plus one gap, so during growth the next
                // slice follows this one's shrunken sweep.
                currentAngle = (currentAngle + sweepAngle + data.sliceSpacingDegrees) % 360f
            }
        }
    }
}

/**
 * Draws a leader line out from the slice edge along the middle angle, then a horizontal shoulder,
 * then the text beside it. The text is clamped into the canvas by edgePadding and the line is
 * moved to follow it.
 */
private fun DrawScope.drawLabel(
    centerX: Float,
    radiusOuter: Float,
    centerY: Float,
    path: Path,
    textLayouts: Map<String, TextLayoutResult>,
    pieLabel: String,
    labelCustomization: PieChartData.LabelCustomization,
    middleAngleInRad: Double
) {
    val edgePadding = labelCustomization.edgePadding.toPx()
    val linePadding = labelCustomization.linePadding.toPx()

    val labelLineColor = labelCustomization.lineCustomization.color
    val labelLineThickness = labelCustomization.lineCustomization.thickness.toPx()

    val extensionLineMaxLength =
        labelCustomization.lineCustomization.extensionMaxLength.toPx()

    val shoulderLineLength = labelCustomization.lineCustomization.shoulderLength.toPx()

    val lineStartX = (centerX + radiusOuter * cos(middleAngleInRad)).toFloat()
    val lineStartY = (centerY + radiusOuter * sin(middleAngleInRad)).toFloat()

    // The non-null assertion holds because callers pass only labels present in textLayouts.
    val textLayoutResult = textLayouts[pieLabel]!!
    val textWidth = textLayoutResult.size.width
    val textHeight = textLayoutResult.size.height

    // Selects the side by the sign of the cosine; an exactly vertical angle, where cos is 0,
    // counts as the left side.
    val isRightSide = cos(middleAngleInRad) > 0

    val extensionLineEndX =
        (centerX + (radiusOuter + extensionLineMaxLength) * cos(middleAngleInRad)).toFloat()

    val extensionLineEndY =
        (centerY + (radiusOuter + extensionLineMaxLength) * sin(middleAngleInRad)).toFloat()

    // calcular el punto final x de la línea
    val lineEndX = if (isRightSide) {
        extensionLineEndX + shoulderLineLength
    } else {
        extensionLineEndX - shoulderLineLength
    }

    // calcular el punto inicial x del texto
    val textStartX = if (isRightSide) {
        lineEndX + linePadding
    } else {
        lineEndX - textWidth - linePadding
    }

    // calcular el punto inicial y del texto
    val textStartY = extensionLineEndY - (textHeight / 2f)

    // limite izquierdo del texto con padding
    val leftBoundary = edgePadding

    //limite derecho del texto con padding
    val rightBoundary = size.width - textWidth - edgePadding

    //limite superior del texto con padding
    val topBoundary = edgePadding

    //limite inferior del texto con padding
    val bottomBoundary = size.height - textHeight - edgePadding

    // asegurarse de que el inicio x del texto esté entre el límite izquierdo y derecho del texto
    val boundedStartX = min(max(textStartX, leftBoundary), rightBoundary)

    // asegurarse de que el inicio y del texto esté entre el límite superior e inferior del texto
    val boundedStartY = min(max(textStartY, topBoundary), bottomBoundary)

    // calcular el punto final x de la línea
    val boundedLineEndX = if (isRightSide) {
        boundedStartX - linePadding
    } else {
        boundedStartX + textWidth + linePadding
    }

    // calcular el punto final y de la línea
    val boundedLineEndY = boundedStartY + (textHeight / 2f)

    // calcular el punto final x de la línea dentro del límite del texto
    val boundedExtensionLineEndX = if (isRightSide) {
        boundedLineEndX - shoulderLineLength
    } else {
        boundedLineEndX + shoulderLineLength
    }

    // The leader line runs diagonally from the slice edge to the elbow, then along the shoulder to
    // the text; the elbow may shift when the text is clamped.
    path.apply {
        moveTo(
            lineStartX,
            lineStartY,
        )

        lineTo(boundedExtensionLineEndX, boundedLineEndY)

        lineTo(boundedLineEndX, boundedLineEndY)
    }

    drawPath(
        path,
        color = labelLineColor,
        style = Stroke(
            width = labelLineThickness,
            miter = labelCustomization.lineCustomization.miter,
            cap = labelCustomization.lineCustomization.cap,
            join = labelCustomization.lineCustomization.join,
            pathEffect = labelCustomization.lineCustomization.pathEffect,
        )
    )

    // Reset so the next slice starts from an empty path.
    path.reset()

    val labelTextColor = labelCustomization.textColor

    drawText(
        textLayoutResult = textLayoutResult,
        color = labelTextColor,
        topLeft = Offset(boundedStartX, boundedStartY)
    )
}
