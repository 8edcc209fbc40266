package com.norbefen.charts.common.model

import androidx.compose.runtime.Stable

// DSL syntax sugar
@Stable
inline fun ChartValue(x: Double, y: Double): ChartValue {
    // Lets callers build a point from plain doubles without wrapping each coordinate.
    return ChartValue(
        x = ChartValueCoordinate(x),
        y = ChartValueCoordinate(y),
    )
}
