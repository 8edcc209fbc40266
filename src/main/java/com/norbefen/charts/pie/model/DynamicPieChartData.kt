package com.norbefen.charts.pie.model

import androidx.compose.runtime.Immutable

/**
 * A pie whose outer radius shrinks until its labels fit the canvas, but not below
 * outerRadiusMinPercentage of half the smaller canvas side.
 */
@Immutable
data class DynamicPieChartData(
    val slices: List<PieChartData.Slice>,
    val outerRadiusMinPercentage: Float = 0f,
    val innerRadiusPercentage: Float = 0f,
    val startAngle: Float = 0f,
    val sliceSpacingDegrees: Float = 0f,
    val sliceBorder: PieChartData.SliceBorder? = null,
    val labelCustomization: PieChartData.LabelCustomization? = null,
)
