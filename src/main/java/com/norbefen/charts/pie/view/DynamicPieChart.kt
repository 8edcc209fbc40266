/*
 * Draws a pie or donut chart on a Compose Canvas, with optional labels joined to their slices by
 * leader lines. The composable remembers the sum of slice values and the measured label text,
 * keyed by label string, outside the draw block. On each draw it first shrinks the outer radius so
 * labels fit, then draws each slice as a fill and optional border, calls the per-slice callback,
 * and draws its label. One remembered Path is reused for every slice and leader line, so each user
 * resets it after drawing. The optional growth animation scales every sweep.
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.util.fastForEach
import com.norbefen.charts.pie.animation.DynamicPieChartAnimations
import com.norbefen.charts.pie.model.DynamicPieChartData
import com.norbefen.charts.pie.model.PieChartData
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

@Composable
fun DynamicPieChart(
    modifier: Modifier,
    data: DynamicPieChartData,
    animations: DynamicPieChartAnimations = DynamicPieChartAnimations.None,
    drawOnEachSlice: (DrawScope.(tag: Int, centerX: Float, centerY: Float, outerRadius: Float, innerRadius: Float, middleAngleRads: Double) -> Unit)? = null
) {
    val slices = data.slices
    // Each slice's share of the circle is its value divided by this sum, so values of 1 and 3 get
    // 90 and 270 degrees before spacing.
    val totalValue by remember(slices) { derivedStateOf { data.slices.sumOf { it.value } } }
    val labelCustomization = data.labelCustomization
    // Radius fitting runs only when label styling exists and at least one slice has a label.
    val hasLabels by remember(labelCustomization, slices) { derivedStateOf { data.labelCustomization != null && data.slices.any { it.label != null } } }

    // Both the fitting loop and drawLabel look labels up here with !!, so the map must hold every
    // label whenever labelCustomization is set. Duplicate label texts share one entry.
    val textLayouts by remember(slices, labelCustomization) {
        derivedStateOf {
            data.labelCustomization?.let { lc ->
                buildMap { data.slices.fastForEach { slice -> slice.label?.let { label -> put(label, lc.textMeasurer.measure(label)) } } }
            } ?: emptyMap()
        }
    }
    // Shared by every slice, border and leader line in a frame, so it must be empty before each
    // new shape is built.
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val centerX = this.center.x
        val centerY = this.center.y
        // Without labels the chart reaches the nearer canvas edge.
        var outerRadius = min(centerX, centerY)

        if (hasLabels) {
            val lc = data.labelCustomization!!
            val edgePadding = lc.edgePadding.toPx()
            val linePadding = lc.linePadding.toPx()
            val extensionMax = lc.lineCustomization.extensionMaxLength.toPx()
            val shoulder = lc.lineCustomization.shoulderLength.toPx()

            // Shrink the radius so every label, its line and padding stay inside the canvas.
            var currentStartAngle = data.startAngle + if (data.slices.size > 1) data.sliceSpacingDegrees / 2f else 0f
            data.slices.fastForEach { slice ->
                val sweepAngle = if (data.slices.size == 1) 360f else (slice.value / totalValue * 360f).toFloat() - data.sliceSpacingDegrees
                slice.label?.let { label ->
                    val middleDeg = (currentStartAngle + sweepAngle / 2f) % 360f
                    val middleRad = Math.toRadians(middleDeg.toDouble())
                    val cosVal = cos(middleRad).toFloat()
                    val sinVal = sin(middleRad).toFloat()
                    // Angles run clockwise from the positive x axis with y pointing down, so cos >
                    // 0 is the right half and sin > 0 the lower half.
                    val isRightSide = cosVal > 0f
                    val textLayoutResult = textLayouts[label]!!
                    val textWidth = textLayoutResult.size.width.toFloat()
                    val textHeight = textLayoutResult.size.height.toFloat()
                    val isBottomSide = sinVal > 0f

                    val availableHeight = if (isBottomSide) size.height - centerY - edgePadding else centerY - edgePadding
                    val verticalOverhead = extensionMax * abs(sinVal) + textHeight / 2f
                    // Solves radius*|sin| + extension*|sin| + textHeight/2 <= availableHeight.
                    // With 200 available, extension 20, sin 1 and text height 30, the radius may
                    // be at most 165. Near-horizontal labels add no vertical limit.
                    val allowedRadiusByY = if (abs(sinVal) > 1e-3f) (availableHeight - verticalOverhead) / abs(sinVal) else Float.MAX_VALUE

                    val availableWidth = if (isRightSide) size.width - centerX - edgePadding else centerX - edgePadding
                    val horizontalOverhead = shoulder + linePadding + textWidth + extensionMax * abs(cosVal)
                    // The shoulder, padding and text width extend straight sideways, and only the
                    // extension scales with |cos|. With 300 available, shoulder 10, padding 4,
                    // width 60, extension 20 and cos 0.5, the limit is (300-84)/0.5 = 432.
                    val allowedRadiusByX = if (abs(cosVal) > 1e-3f) (availableWidth - horizontalOverhead) / abs(cosVal) else Float.MAX_VALUE

                    outerRadius = min(outerRadius, min(allowedRadiusByX, allowedRadiusByY))
                }
                currentStartAngle = (currentStartAngle + sweepAngle + data.sliceSpacingDegrees) % 360f
            }
            // The radius never falls below this fraction of half the shorter side. With half-side
            // 200 and 0.5 it stays at least 100, even if labels then overflow.
            outerRadius = max(outerRadius, min(centerX, centerY) * data.outerRadiusMinPercentage)
        }

        // A percentage of 0 leaves no hole and gives a full pie.
        val innerRadius = outerRadius * data.innerRadiusPercentage

        when (data.slices.size) {
            1 -> {
                val slice = data.slices[0]
                // With no growth animation the ring is drawn complete.
                val progress = animations.growth?.value ?: 1.0f
                val animatedSweepAngle = 360f * progress

                val outerRect = Rect(Offset(centerX - outerRadius, centerY - outerRadius), Size(outerRadius * 2, outerRadius * 2))
                val innerRect = Rect(Offset(centerX - innerRadius, centerY - innerRadius), Size(innerRadius * 2, innerRadius * 2))

                // A partial ring runs forward on the outer arc and back on the inner arc. A full
                // ring is built from two circles of opposite direction, so the non-zero fill
                // leaves the hole empty.
                if (animatedSweepAngle < 360f) {
                    path.arcTo(outerRect, data.startAngle, animatedSweepAngle, true)
                    path.arcTo(innerRect, data.startAngle + animatedSweepAngle, -animatedSweepAngle, false)
                } else {
                    path.addArc(outerRect, 0f, 360f)
                    path.addArc(innerRect, 0f, -360f)
                }

                drawPath(path = path, color = slice.color)
                data.sliceBorder?.let { border ->
                    clipPath(path) {
                        drawPath(
                            path = path,
                            color = border.color,
                            alpha = 1f,
                            style = Stroke(width = border.thickness.toPx() * 2f)
                        )
                    }
                }
                path.reset()

                // A single slice's callback and label are anchored at the start angle.
                val middleRad = Math.toRadians(data.startAngle.toDouble())
                drawOnEachSlice?.invoke(this, slice.tag, centerX, centerY, outerRadius, innerRadius, middleRad)
                slice.label?.let { label ->
                    data.labelCustomization?.let { drawLabel(centerX, outerRadius, centerY, path, textLayouts, label, it, middleRad) }
                }
            }
            else -> {
                // Each wedge runs from the inner start point, along the outer arc, straight to the
                // inner end, back along the inner arc, and closes.
                var startAngle = data.startAngle + data.sliceSpacingDegrees / 2f
                val animationValue = animations.growth?.value ?: 1.0f
                data.slices.fastForEach { slice ->
                    val sweepAngle = ((slice.value / totalValue * 360f).toFloat() - data.sliceSpacingDegrees) * animationValue
                    val startRad = Math.toRadians(startAngle.toDouble())
                    val endRad = Math.toRadians((startAngle + sweepAngle).toDouble())

                    val innerStartPointX = (centerX + innerRadius * cos(startRad)).toFloat()
                    val innerStartPointY = (centerY + innerRadius * sin(startRad)).toFloat()

                    val innerEndPointX = (centerX + innerRadius * cos(endRad)).toFloat()
                    val innerEndPointY = (centerY + innerRadius * sin(endRad)).toFloat()

                    path.moveTo(innerStartPointX, innerStartPointY)

                    // arcTo without forceMoveTo draws a line from the inner start point to the
                    // arc's start, forming the wedge's first radial edge.
                    path.arcTo(Rect(center, outerRadius), startAngle, sweepAngle, false)
                    path.lineTo(innerEndPointX, innerEndPointY)

                    path.arcTo(Rect(center, innerRadius),  startAngle + sweepAngle,  -sweepAngle,  false)
                    path.close()

                    drawPath(path = path, color = slice.color)
                    data.sliceBorder?.let { border ->
                        clipPath(path) {
                            drawPath(
                                path = path,
                                color = border.color,
                                alpha = 1f,
                                style = Stroke(width = border.thickness.toPx() * 2f)
                            )
                        }
                    }
                    path.reset()

                    // The callback and label receive this middle angle in radians.
                    val middleDeg = (startAngle + sweepAngle / 2f) % 360f
                    val middleRad = Math.toRadians(middleDeg.toDouble())

                    drawOnEachSlice?.invoke(this, slice.tag, centerX, centerY, outerRadius, innerRadius, middleRad)
                    slice.label?.let { label ->
                        data.labelCustomization?.let {
                            drawLabel(centerX, outerRadius, centerY, path, textLayouts, label, it, middleRad)
                        }
                    }
                    // Advancing by the drawn sweep plus spacing keeps the gaps between slices
                    // equal.
                    startAngle = (startAngle + sweepAngle + data.sliceSpacingDegrees) % 360f
                }
            }
        }
    }
}

/**
 * Draws one label: a leader line from the slice's outer edge along its middle angle for the
 * extension length, then a horizontal shoulder toward the label's side, with the text past the
 * shoulder after the line padding and vertically centered on it. It expects the shared path to be
 * empty and resets it afterwards. The label must be present in textLayouts.
 */
private fun DrawScope.drawLabel(
    centerX: Float,
    outerRadius: Float,
    centerY: Float,
    path: Path,
    textLayouts: Map<String, TextLayoutResult>,
    label: String,
    labelCustomization: PieChartData.LabelCustomization,
    middleRad: Double
) {
    val linePadding = labelCustomization.linePadding.toPx()
    val extensionLineMaxLength = labelCustomization.lineCustomization.extensionMaxLength.toPx()
    val shoulderLineLength = labelCustomization.lineCustomization.shoulderLength.toPx()
    val lineThickness = labelCustomization.lineCustomization.thickness.toPx()
    val lineColor = labelCustomization.lineCustomization.color

    val lineStartX = (centerX + outerRadius * cos(middleRad)).toFloat()
    val lineStartY = (centerY + outerRadius * sin(middleRad)).toFloat()

    val textLayoutResult = textLayouts[label]!!
    val textWidth = textLayoutResult.size.width.toFloat()
    val textHeight = textLayoutResult.size.height.toFloat()
    // When cos is not positive, including straight up or down, the label goes to the left.
    val isRightSide = cos(middleRad) > 0

    val lineEndX = (centerX +  (outerRadius + extensionLineMaxLength) * cos(middleRad)).toFloat()
    val lineEndY = (centerY + (outerRadius + extensionLineMaxLength) * sin(middleRad)).toFloat()

    val finalLineEndX = if (isRightSide) lineEndX + shoulderLineLength else lineEndX - shoulderLineLength
    // On the left the text's left edge is set so that its right edge ends one padding before the
    // shoulder.
    val textX = if (isRightSide) finalLineEndX + linePadding else finalLineEndX - textWidth - linePadding
    val textY = lineEndY - (textHeight / 2f)

    path.moveTo(lineStartX, lineStartY)
    path.lineTo(lineEndX, lineEndY)

    path.lineTo(finalLineEndX, lineEndY)

    drawPath(
        path = path,
        color = lineColor,
        style = Stroke(
            width = lineThickness,
            join = labelCustomization.lineCustomization.join,
            cap = labelCustomization.lineCustomization.cap,
            miter = labelCustomization.lineCustomization.miter,
            pathEffect = labelCustomization.lineCustomization.pathEffect,
        )
    )
    // Leaves the shared path empty for the next slice.
    path.reset()

    drawText(
        textLayoutResult = textLayoutResult,
        color = labelCustomization.textColor,
        topLeft = Offset(x = textX, y = textY)
    )
}
