package com.norbefen.charts.line.graphics

import androidx.compose.runtime.Immutable
import com.norbefen.charts.common.model.ChartValue

/**
 * The visible value ranges the chart was drawn with, each as (x = start, y = end): the x axis
 * from left to right, the y axes from bottom to top.
 */
@Immutable
data class LineChartDrawHelper(
    val xAxisViewport: ChartValue,
    val leftAxisViewport: ChartValue,
    val rightAxisViewport: ChartValue,
)
