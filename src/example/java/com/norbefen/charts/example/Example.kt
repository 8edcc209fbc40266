/*
 * Opens a desktop window that stacks three equal-height bands: a line chart with two y axes, a
 * horizontal grouped bar chart beside a vertical stacked one, and a static pie chart beside a
 * dynamic one. Each example remembers its animation objects and starts them from a LaunchedEffect
 * keyed on those objects, so they start when the example enters composition and later
 * recompositions do not restart them. The line example keeps its points in mutable state that its
 * drag callbacks replace, so LineChart redraws with the edited points. Colors, grid and divider
 * lines, the tick generator, the touch radius and the label view are top-level values that several
 * charts reuse.
 */
package com.norbefen.charts.example

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.norbefen.charts.bar.animation.BarChartAnimations
import com.norbefen.charts.bar.animation.HorizontalBarChartAnimations
import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.bar.model.HorizontalBarChartData
import com.norbefen.charts.bar.view.BarChart
import com.norbefen.charts.bar.view.HorizontalBarChart
import com.norbefen.charts.common.model.ChartValue
import com.norbefen.charts.common.model.ChartValueCoordinate
import com.norbefen.charts.common.model.GridChartData
import com.norbefen.charts.common.model.Zoom
import com.norbefen.charts.line.animation.LineChartAnimations
import com.norbefen.charts.line.model.LineChartData
import com.norbefen.charts.line.view.LineChart
import com.norbefen.charts.pie.animation.DynamicPieChartAnimations
import com.norbefen.charts.pie.animation.PieChartAnimations
import com.norbefen.charts.pie.model.DynamicPieChartData
import com.norbefen.charts.pie.model.PieChartData
import com.norbefen.charts.pie.view.DynamicPieChart
import com.norbefen.charts.pie.view.PieChart
import kotlinx.coroutines.launch

// Every chart of the library on small made-up data, with its interactions wired.
fun main() = application {
    // Closing the window ends the whole application, and the window opens at 1100 by 850 dp.
    Window(::exitApplication, rememberWindowState(width = 1100.dp, height = 850.dp), title = "com.norbefen.charts") {
        // All three bands below get weight 1, so each takes a third of the height that remains
        // after the padding and the two 24 dp gaps.
        Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp), Arrangement.spacedBy(24.dp)) {
            LineExample(Modifier.weight(1f))
            Row(Modifier.weight(1f), Arrangement.spacedBy(24.dp)) {
                // BarExamples and PieExamples extend RowScope, so they can give each of their two
                // charts Modifier.weight and split the row's width in half.
                BarExamples()
            }
            Row(Modifier.weight(1f), Arrangement.spacedBy(24.dp)) {
                PieExamples()
            }
        }
    }
}

/**
 * The white background and 2 dp padding keep a label readable where it overlaps grid lines or
 * bars.
 */
@Composable
private fun Label(text: String) =
    BasicText(text, Modifier.background(Color.White).padding(2.dp), style = TextStyle(fontSize = 11.sp))

private val blue = Color(0xFF1565C0)
private val orange = Color(0xFFEF6C00)
private val green = Color(0xFF2E7D32)
/**
 * Only the left line axis, the bottom line axis and the two bar value axes pass this as gridLines,
 * so the right line axis draws no grid of its own.
 */
private val grid = GridChartData.GridLines(GridChartData.LineCustomization(SolidColor(Color.LightGray)))
/**
 * A 2 dp dark line that every axis here uses as its divider.
 */
private val divider = GridChartData.LineCustomization(SolidColor(Color.DarkGray), 2.dp)

// Five evenly spaced values over the axis range.
private val ticks = GridChartData.AxisValue { min, max ->
    (0..4).map { ChartValueCoordinate(min.value + (max.value - min.value) * it / 4) }
}

/**
 * A touch hits a point when it lies less than 16 dp away, converted with the chart's density. At
 * density 2 that is 32 px, so a touch 30 px from a point hits it and one 33 px away does not.
 */
private val inRange = { density: Density, point: Offset, touch: Offset ->
    (point - touch).getDistance() < with(density) { 16.dp.toPx() }
}

@Composable
private fun LineExample(modifier: Modifier) {
    // The left line's points are kept in state, so a drag that writes a new list recomposes the
    // chart with the moved point.
    var left by remember { mutableStateOf(listOf(0.0 to 2.0, 2.0 to 5.0, 4.0 to 3.0, 6.0 to 8.0, 8.0 to 6.0, 10.0 to 9.0).map { ChartValue(it.first, it.second) }) }
    var right by remember { mutableStateOf(listOf(0.0 to 40.0, 5.0 to 90.0, 10.0 to 20.0).map { ChartValue(it.first, it.second) }) }
    // The tag picks the list: lines are created with tag 1 for the left axis and 2 for the right,
    // so any tag other than 1 edits the right line. The list is copied before the point is
    // replaced, so the state receives a new list instead of a list mutated in place.
    val onPointDrag: (Int, Int, ChartValue) -> Unit = { tag, index, value ->
        if (tag == 1) left = left.toMutableList().also { it[index] = value } else right = right.toMutableList().also { it[index] = value }
    }
    // Remembered, so the animation objects, and the progress they hold, survive recomposition.
    val animations = remember {
        LineChartAnimations(LineChartAnimations.Reveal(tween(1500), rectVerticalPadding = 4.dp), LineChartAnimations.Growth(tween(1500)))
    }
    LaunchedEffect(animations) {
        // Reveal runs in a child coroutine, so it and growth progress at the same time over the
        // same 1500 ms, not one after the other.
        launch { animations.reveal!!.animate() }
        animations.growth!!.animate()
    }
    LineChart(
        modifier = modifier,
        data = LineChartData(
            leftAxis = LineChartData.YAxis(
                lines = listOf(
                    LineChartData.Line(
                        left, LineChartData.Line.PointsOrder.Unordered, 1,
                        GridChartData.LineCustomization(SolidColor(blue), 3.dp),
                        LineChartData.Line.FillCustomization(SolidColor(blue.copy(alpha = 0.2f))),
                    )
                ),
                value = ticks, minValue = 0.0, maxValue = 10.0,
                valueView = { Label("%.1f".format(it.value)) }, gridLines = grid, dividerCustomization = divider,
            ),
            rightAxis = LineChartData.YAxis(
                lines = listOf(
                    LineChartData.Line(right, LineChartData.Line.PointsOrder.Unordered, 2, GridChartData.LineCustomization(SolidColor(orange), 3.dp))
                ),
                value = ticks, minValue = 0.0, maxValue = 100.0,
                valueView = { Label("%.0f".format(it.value)) }, dividerCustomization = divider,
            ),
            bottomAxis = LineChartData.XAxis(ticks, 0.0, 10.0, valueView = { Label("%.1f".format(it.value)) }, gridLines = grid, dividerCustomization = divider),
        ),
        zoom = Zoom(scrollJump = 0.5f, max = 4f),
        animations = animations,
        // A click shows the point above it; a drag, or a drag after a long press, moves the dragged point of its line.
        pointClick = LineChartData.PointClick(
            inRange,
            view = { tag, index -> Label("line $tag, point $index") },
            getViewOffset = { _, _, viewSize, point ->
                IntOffset(point.offset.x.toInt() - viewSize.width / 2, point.offset.y.toInt() - viewSize.height - 8)
            },
        ),
        pointDrag = LineChartData.PointDrag(inRange, onPointDrag),
        pointDragAfterLongPress = LineChartData.PointDrag(inRange, onPointDrag),
    )
}

/**
 * Wraps raw numbers as ChartValueCoordinate, so the bar examples below can list a category's
 * values inline, in month order.
 */
private fun category(tag: Int, color: Color, vararg values: Double) = BarChartData.Category(
    values.map { ChartValueCoordinate(it) }, tag, BarChartData.BarCustomization(SolidColor(color)),
)

private val months = listOf("Jan", "Feb", "Mar", "Apr")

// The hovered or pressed bar's view sits at the bar's end.
private val barHover = BarChartData.BarHover(
    view = { tag, index -> Label("${months[index]}: category $tag") },
    getViewOffset = { _, _, _, offset -> IntOffset(offset.topLeft.x.value.toInt(), offset.topLeft.y.value.toInt()) },
    getViewOffsetHorizontal = { _, _, _, offset ->
        IntOffset((offset.topLeft.x.value + offset.size.width).toInt(), offset.topLeft.y.value.toInt())
    },
)

@Composable
private fun RowScope.BarExamples() {
    // Both bar charts get their own growth animation of the same 1200 ms, started together below.
    val horizontal = remember { HorizontalBarChartAnimations(HorizontalBarChartAnimations.Growth(tween(1200))) }
    val vertical = remember { BarChartAnimations(BarChartAnimations.Growth(tween(1200))) }
    LaunchedEffect(horizontal, vertical) {
        launch { horizontal.growth!!.animate() }
        vertical.growth!!.animate()
    }
    // getOrNull gives an index with no month no label, not an exception.
    val monthLabels: @Composable (Int) -> Unit = { index -> months.getOrNull(index)?.let { Label(it) } }
    HorizontalBarChart(
        modifier = Modifier.weight(1f),
        data = HorizontalBarChartData(
            yAxis = BarChartData.CategoryAxis(valueView = monthLabels, dividerCustomization = divider),
            bottomAxis = BarChartData.ValueAxis(
                BarChartData.Type.Grouped(categoriesSpace = 12.dp, barsSpace = 2.dp),
                listOf(category(1, blue, 4.0, -2.0, 6.0, 3.0), category(2, orange, 2.0, 5.0, 1.0, 7.0)),
                ticks, minValue = -4.0, maxValue = 8.0,
                valueView = { Label("%.0f".format(it.value)) }, gridLines = grid, dividerCustomization = divider,
            ),
        ),
        animations = horizontal,
        barHover = barHover,
    )
    // Stacked with no minValue, so BarChart starts this axis at 0. The column sums are 6, 8, 7 and
    // 9, which fit under the explicit maxValue of 10.
    BarChart(
        modifier = Modifier.weight(1f),
        data = BarChartData(
            xAxis = BarChartData.CategoryAxis(valueView = monthLabels, dividerCustomization = divider),
            yAxis = BarChartData.ValueAxis(
                BarChartData.Type.Stacked(categoriesSpace = 16.dp),
                listOf(category(1, blue, 3.0, 5.0, 2.0, 4.0), category(2, orange, 2.0, 1.0, 4.0, 3.0), category(3, green, 1.0, 2.0, 1.0, 2.0)),
                ticks, maxValue = 10.0,
                valueView = { Label("%.1f".format(it.value)) }, gridLines = grid, dividerCustomization = divider,
            ),
        ),
        animations = vertical,
        barHover = barHover,
    )
}

@Composable
private fun RowScope.PieExamples() {
    // A single LabelCustomization, with one remembered text measurer, is shared by both pie
    // charts.
    val labels = PieChartData.LabelCustomization(
        textMeasurer = rememberTextMeasurer(),
        textColor = Color.Black,
        lineCustomization = PieChartData.LabelCustomization.LineCustomization(Color.DarkGray, 1.dp, 12.dp, 12.dp),
        edgePadding = 4.dp,
        linePadding = 4.dp,
    )
    // Not remembered, so the list is rebuilt on each recomposition of PieExamples. The dynamic pie
    // reuses it and adds a fourth slice.
    val slices = listOf(
        PieChartData.Slice(5.0, blue, 1, "Blue: 5"),
        PieChartData.Slice(3.0, orange, 2, "Orange: 3"),
        PieChartData.Slice(2.0, green, 3, "Green: 2"),
    )
    // Scale and growth are separate animations of one chart, launched side by side below.
    val pie = remember { PieChartAnimations(PieChartAnimations.Scale(tween(1000)), PieChartAnimations.Growth(tween(1500))) }
    val dynamicPie = remember { DynamicPieChartAnimations(DynamicPieChartAnimations.Growth(tween(1500))) }
    // The first two animations run in child coroutines, so all three progress at once.
    LaunchedEffect(pie, dynamicPie) {
        launch { pie.scale!!.animate() }
        launch { pie.growth!!.animate() }
        dynamicPie.growth!!.animate()
    }
    PieChart(
        modifier = Modifier.weight(1f).fillMaxHeight(),
        data = PieChartData(
            slices, outerRadiusPercentage = 0.6f, innerRadiusPercentage = 0.5f, startAngle = -90f, sliceSpacingDegrees = 4f,
            sliceBorder = PieChartData.SliceBorder(2.dp, Color.White), labelCustomization = labels,
        ),
        animations = pie,
    )
    // This chart gets the three shared slices plus a small gray one with a long label, and its
    // radius is given as a minimum percentage, not a fixed one.
    DynamicPieChart(
        modifier = Modifier.weight(1f).fillMaxHeight(),
        data = DynamicPieChartData(
            slices + PieChartData.Slice(1.0, Color.Gray, 4, "A slice with a long label: 1"),
            outerRadiusMinPercentage = 0.4f, innerRadiusPercentage = 0.4f, startAngle = -90f, sliceSpacingDegrees = 2f,
            labelCustomization = labels,
        ),
        animations = dynamicPie,
    )
}
