/*
 * Pixel tests for the static and dynamic pie charts: each test composes a chart on a 200 px
 * canvas, snapshots its pixels, and checks colours at chosen angles and radii from the centre. The
 * helpers at, ringRadius and anyPixel each take a fresh snapshot when called, so they see the
 * latest frame. Animations are snapped to fixed fractions before composing, so the drawn frame is
 * deterministic.
 */
package com.norbefen.charts.pie

import com.norbefen.charts.pixels
import com.norbefen.charts.setPixelContent
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.norbefen.charts.pie.animation.DynamicPieChartAnimations
import com.norbefen.charts.pie.animation.PieChartAnimations
import com.norbefen.charts.pie.model.DynamicPieChartData
import com.norbefen.charts.pie.model.PieChartData
import com.norbefen.charts.pie.view.DynamicPieChart
import com.norbefen.charts.pie.view.PieChart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class PieChartsTest {

    @get:Rule
    val rule = createComposeRule()

    /**
     * Three equal values give three 120° slices, and tags 1 to 3 identify them in the callback;
     * only the first has a label.
     */
    private val slices = listOf(
        PieChartData.Slice(1.0, Color.Red, 1, "one"),
        PieChartData.Slice(1.0, Color.Green, 2),
        PieChartData.Slice(1.0, Color.Blue, 3),
    )

    // Colour at an angle (degrees, clockwise from +x) and a radius from the centre of the 200 px canvas.
    private fun at(angle: Double, radius: Double): Color {
        val map = rule.pixels()
        val rad = Math.toRadians(angle)
        return map[(100 + radius * cos(rad)).roundToInt(), (100 + radius * sin(rad)).roundToInt()]
    }

    @Composable
    private fun labels(lineColor: Color = Color.Magenta) = PieChartData.LabelCustomization(
        textMeasurer = rememberTextMeasurer(),
        textColor = Color.Black,
        lineCustomization = PieChartData.LabelCustomization.LineCustomization(lineColor, 2.dp, 10.dp, 10.dp),
        edgePadding = 4.dp,
        linePadding = 2.dp,
    )

    @Test
    fun slicesGapsHoleBorderLabelsAndEachSliceCallback() {
        val called = mutableListOf<Int>()
        rule.setPixelContent {
            PieChart(
                Modifier.size(200.dp),
                PieChartData(
                    slices, outerRadiusPercentage = 0.7f, innerRadiusPercentage = 0.5f, sliceSpacingDegrees = 30f,
                    sliceBorder = PieChartData.SliceBorder(4.dp, Color.Yellow), labelCustomization = labels(),
                ),
                drawOnEachSlice = { _, tag, _, _, _, _, _ -> called += tag },
            )
        }
        // Each slice spans 120° less the 30° spacing, centred at 60°, 180° and 300°; radius 50
        // lies inside the ring.
        assertEquals(Color.Red, at(60.0, 50.0))
        assertEquals(Color.Green, at(180.0, 50.0))
        assertEquals(Color.Blue, at(300.0, 50.0))
        // 0° falls in the gap between the last and first slices, and the centre is the hole.
        assertEquals(Color.Transparent, at(0.0, 50.0))
        assertEquals(Color.Transparent, at(0.0, 0.0))
        // Radius 68 sits just inside the outer edge, where the 4 dp yellow border is drawn.
        assertEquals(Color.Yellow, at(60.0, 68.0))
        assertTrue(anyPixel(Color.Magenta) && anyPixel(Color.Black))
        // distinct() collapses repeat calls from redraws; the callback must reach every slice in
        // order.
        rule.runOnIdle { assertEquals(listOf(1, 2, 3), called.distinct()) }
    }

    @Test
    fun oneSliceDrawsAWholeRing() {
        rule.setPixelContent { PieChart(Modifier.size(200.dp), PieChartData(slices.take(1), innerRadiusPercentage = 0.5f)) }
        // A lone slice must close the full circle, so sampled angles all over it are red.
        listOf(0.0, 90.0, 200.0, 359.0).forEach { assertEquals(Color.Red, at(it, 75.0)) }
        assertEquals(Color.Transparent, at(0.0, 25.0))
    }

    @Test
    fun scaleAndGrowthAtHalf() {
        val animations = PieChartAnimations(PieChartAnimations.Scale(snap()), PieChartAnimations.Growth(snap()))
        // Both animations are set to 0.5 before composing, so the first frame is drawn at half
        // scale and half sweep.
        runBlocking { animations.scale!!.snapTo(0.5f); animations.growth!!.snapTo(0.5f) }
        rule.setPixelContent { PieChart(Modifier.size(200.dp), PieChartData(slices.take(1)), animations) }
        // Half scale keeps red at radius 40 but not 60, and half growth fills 90° but leaves 270°
        // empty.
        assertEquals(Color.Red, at(90.0, 40.0))
        assertEquals(Color.Transparent, at(90.0, 60.0))
        assertEquals(Color.Transparent, at(270.0, 40.0))
    }

    private fun ringRadius(): Int {
        val map = rule.pixels()
        // Walks right along the centre row and returns the outermost red offset; last throws if no
        // red pixel is found.
        return (0 until 100).last { map[100 + it, 100] == Color.Red }
    }

    private fun anyPixel(color: Color): Boolean {
        val map = rule.pixels()
        // Scans all 200 by 200 pixels of one snapshot.
        return (0 until 200).any { x -> (0 until 200).any { y -> map[x, y] == color } }
    }

    @Test
    fun dynamicPieShrinksForLabelsDownToItsMinimum() {
        var label by mutableStateOf<String?>(null)
        rule.setPixelContent {
            val slices = listOf(PieChartData.Slice(1.0, Color.Red, 1, label), PieChartData.Slice(1.0, Color.Blue, 2))
            DynamicPieChart(Modifier.size(200.dp), DynamicPieChartData(slices, 0.3f, startAngle = -90f, labelCustomization = labels()))
        }
        // With no label the ring fills almost the whole canvas.
        assertTrue(ringRadius() >= 97)
        // Changing label state recomposes the chart with a label that needs room.
        label = "ab"
        val short = ringRadius()
        // Room for the short label shrinks the ring to between 31 and 90 px.
        assertTrue(short in 31..90)
        assertTrue(anyPixel(Color.Magenta) && anyPixel(Color.Black))
        label = "a label much longer than the canvas"
        // A label wider than the canvas cannot push the ring below its floor, which the test
        // expects to be 28 to 30 px.
        assertTrue(ringRadius() in 28..30)
    }

    @Test
    fun dynamicPieGrowthAtHalf() {
        val animations = DynamicPieChartAnimations(DynamicPieChartAnimations.Growth(snap(), 0.5f))
        rule.setPixelContent { DynamicPieChart(Modifier.size(200.dp), DynamicPieChartData(slices.take(1), innerRadiusPercentage = 0.5f), animations) }
        // At half growth the assertions expect 90° filled and 270° empty at radius 75.
        assertEquals(Color.Red, at(90.0, 75.0))
        assertEquals(Color.Transparent, at(270.0, 75.0))
    }
}
