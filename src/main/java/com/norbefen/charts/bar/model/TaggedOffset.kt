package com.norbefen.charts.bar.model

import androidx.compose.runtime.SnapshotMutationPolicy

/**
 * A bar found under the pointer: its category tag and its index in the category.
 */
data class TaggedOffset(
    val tag: Int,
    val offsetIndex: Int,
    val offset: BarChartData.OffsetCategory.Offset,
)

/**
 * Holds two bars equal when both are null or both have the same tag and index, so moving within
 * one bar writes no new state.
 */
object TaggedOffsetEqualityPolicy : SnapshotMutationPolicy<TaggedOffset?> {
    override fun equivalent(a: TaggedOffset?, b: TaggedOffset?): Boolean =
        if (a == null || b == null) a == b else a.tag == b.tag && a.offsetIndex == b.offsetIndex
}
