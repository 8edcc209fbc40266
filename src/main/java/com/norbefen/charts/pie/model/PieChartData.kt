package com.norbefen.charts.pie.model

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Angles are in degrees, clockwise from the positive x axis. The radius percentages are fractions:
 * the outer one of half the smaller canvas side, the inner one of the outer radius.
 */
@Immutable
data class PieChartData(
    val slices: List<Slice>,
    val outerRadiusPercentage: Float = 1f,
    val innerRadiusPercentage: Float = 0f,
    val startAngle: Float = 0f,
    val sliceSpacingDegrees: Float = 0f,
    val sliceBorder: SliceBorder? = null,
    val labelCustomization: LabelCustomization? = null,
) {

    /**
     * A slice's share of the ring is its value over the sum of all values.
     */
    @Immutable
    data class Slice(
        val value: Double,
        val color: Color,
        val tag: Int,
        val label: String? = null,
    )

    @Immutable
    data class SliceBorder(
        val thickness: Dp,
        val color: Color,
    )

    /**
     * A label's line leaves the slice along its middle angle for extensionMaxLength, then runs
     * shoulderLength sideways; the text follows after linePadding and keeps edgePadding from the
     * canvas edges.
     */
    @Immutable
    data class LabelCustomization(
        val textMeasurer: TextMeasurer,
        val textColor: Color,
        val lineCustomization: LineCustomization,
        val edgePadding: Dp = 0.dp,
        val linePadding: Dp = 0.dp,
    ) {

        @Immutable
        data class LineCustomization(
            val color: Color,
            val thickness: Dp = 1.dp,
            val extensionMaxLength: Dp = 0.dp,
            val shoulderLength: Dp = 0.dp,
            val miter: Float = Stroke.DefaultMiter,
            val cap: StrokeCap = StrokeCap.Butt,
            val join: StrokeJoin = StrokeJoin.Miter,
            val pathEffect: PathEffect? = null,
        )
    }
}
