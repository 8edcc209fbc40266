package com.norbefen.charts.line.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.util.fastForEach
import com.norbefen.charts.common.model.ChartValueCoordinate

// Emits one label per bottom axis value, in list order.
@Composable
private fun drawBottomAxisValues(
    bottomAxisValues: List<ChartValueCoordinate>,
    drawLabel: @Composable (value: Double) -> Unit
){

    (bottomAxisValues).fastForEach { bottomAxisValue ->
        drawLabel(bottomAxisValue.value)
    }
}

// Emits one label per right axis value, in list order.
@Composable
private fun drawRightAxisValues(
    rightAxisValues: List<ChartValueCoordinate>,
    drawLabel: @Composable (value: Double) -> Unit
){

    (rightAxisValues).fastForEach { rightAxisValue ->
        drawLabel(rightAxisValue.value)
    }
}
