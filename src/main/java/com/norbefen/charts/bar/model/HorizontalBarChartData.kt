package com.norbefen.charts.bar.model

import androidx.compose.runtime.Immutable

/**
 * Data of the horizontal bar chart: the y axis holds one row per value index, the bottom axis the
 * values. isLeftYAxis puts the y axis on the left with bars growing right, or on the right with
 * bars growing left.
 */
@Immutable
data class HorizontalBarChartData(
    val yAxis: BarChartData.CategoryAxis?,
    val bottomAxis: BarChartData.ValueAxis,
    val isLeftYAxis: Boolean = true,
)
