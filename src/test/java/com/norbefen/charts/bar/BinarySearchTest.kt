/*
 * Calls binarySearch on hand-built bar rects and checks which bar, as tag and index, a point hits,
 * across grouped and stacked types, vertical and horizontal layouts, and empty categories.
 */
package com.norbefen.charts.bar

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import com.norbefen.charts.bar.extension.binarySearch
import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.common.model.ChartPixel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BinarySearchTest {

    /**
     * Each array holds the x, y, width and height of one bar; the bar's index is its place in the
     * list.
     */
    private fun bars(tag: Int, vararg rects: FloatArray) = BarChartData.OffsetCategory(
        rects.map { (x, y, w, h) -> BarChartData.OffsetCategory.Offset(ChartPixel(Offset(x, y)), Size(w, h), false) },
        tag,
        BarChartData.BarCustomization(SolidColor(Color.Red)),
    )

    /**
     * Returns null when no bar is hit, otherwise the hit bar's tag and offsetIndex.
     */
    private fun List<BarChartData.OffsetCategory>.find(x: Float, y: Float, type: BarChartData.Type, isXDominant: Boolean) =
        binarySearch(Offset(x, y), type, isXDominant)?.let { it.tag to it.offsetIndex }

    @Test
    fun foundAndStackedNeighbours() {
        // Vertical stacks: category 1 holds the lower bars, category 2 sits on top of them.
        val columns = listOf(
            bars(1, floatArrayOf(0f, 50f, 10f, 50f), floatArrayOf(20f, 50f, 10f, 50f), floatArrayOf(40f, 50f, 10f, 50f)),
            bars(2, floatArrayOf(0f, 20f, 10f, 30f), floatArrayOf(20f, 20f, 10f, 30f)),
        )
        // The point (25, 70) lies in the second lower bar, x 20..30 and y 50..100.
        assertEquals(1 to 1, columns.find(25f, 70f, stacked, true))
        assertEquals(2 to 1, columns.find(25f, 30f, stacked, true))
        // With the grouped type the same point gives null, although category 2's bar at index 1
        // covers it.
        assertNull(columns.find(25f, 30f, grouped, true))
        assertNull(columns.find(25f, 5f, stacked, true))
        // Horizontal stacks: rows along y, category 2 continues category 1 to the right.
        val rows = listOf(
            bars(1, floatArrayOf(0f, 0f, 50f, 10f), floatArrayOf(0f, 20f, 50f, 10f)),
            bars(2, floatArrayOf(50f, 0f, 30f, 10f), floatArrayOf(50f, 20f, 30f, 10f)),
        )
        // With isXDominant false the rows are searched along y; (60, 25) is in row 1 of category
        // 2, x 50..80, while x 90 is past its end.
        assertEquals(2 to 1, rows.find(60f, 25f, stacked, false))
        assertNull(rows.find(90f, 25f, stacked, false))
    }

    @Test
    fun insertionPointAndEmptyCategories() {
        // Past the one bar of category 1: the search goes on in category 2 from that bar's index.
        val columns = listOf(
            bars(1, floatArrayOf(0f, 0f, 10f, 10f)),
            bars(2, floatArrayOf(0f, 20f, 10f, 10f), floatArrayOf(20f, 0f, 10f, 10f)),
        )
        assertEquals(2 to 1, columns.find(25f, 5f, grouped, true))
        // Between two bars: only the bar before the touch in later categories is tested.
        val gap = listOf(bars(1, floatArrayOf(0f, 0f, 10f, 10f), floatArrayOf(40f, 0f, 10f, 10f)), bars(2, floatArrayOf(12f, 0f, 15f, 10f)))
        // x 20 lies between category 1's bars at 0..10 and 40..50, so bar 0 of category 2, x
        // 12..27, is tested and hit.
        assertEquals(2 to 0, gap.find(20f, 5f, grouped, true))
        // An empty first category still lets the search go on in the next one; with no bars at
        // all, or no categories, nothing is found.
        assertEquals(2 to 0, listOf(bars(1), bars(2, floatArrayOf(0f, 0f, 10f, 10f))).find(5f, 5f, grouped, true))
        assertNull(listOf(bars(1), bars(2)).find(5f, 5f, grouped, true))
        assertNull(emptyList<BarChartData.OffsetCategory>().find(5f, 5f, grouped, true))
    }
}
