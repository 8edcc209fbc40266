/*
 * Represents the outcomes of a binary search over bar offsets: an empty case, a found offset
 * paired with its index, or one of three results that each wrap a single Int.
 */
package com.norbefen.charts.bar.extension

import com.norbefen.charts.bar.model.BarChartData

import kotlin.jvm.JvmInline

internal sealed interface BinarySearchResult {

    data object Empty : BinarySearchResult

    data class Found(
        val offset: BarChartData.OffsetCategory.Offset,
        val index: Int,
    ) : BinarySearchResult

    @JvmInline
    value class InXButNotY(val value: Int) : BinarySearchResult

    @JvmInline
    value class InYButNotX(val value: Int) : BinarySearchResult

    @JvmInline
    value class InsertionPoint(val value: Int) : BinarySearchResult

}
