/*
 * Finds which bar rectangle, if any, contains a touch or pointer Offset, and returns it with its
 * category tag and index. binarySearch starts at the first category. binarySearchFrom runs
 * binarySearchCategory on one category and then either returns the hit or scans later categories
 * at the same index, which is how stacked segments sharing a column are reached. Each category's
 * offsets must be sorted along the dominant axis (x when isXDominant, y otherwise) for the halving
 * to be valid. The containment helpers at the end count both edges of a rectangle as inside.
 */
package com.norbefen.charts.bar.extension

import androidx.compose.ui.geometry.Offset
import com.norbefen.charts.bar.model.BarChartData
import com.norbefen.charts.bar.model.TaggedOffset

/**
 * Starts at category 0 and offset index 0; returns null when no bar contains the point.
 */
internal fun List<BarChartData.OffsetCategory>.binarySearch(
    offset: Offset,
    type: BarChartData.Type,
    isXDominant: Boolean
): TaggedOffset? {
    return binarySearchFrom(
        categoryList = this,
        offset = offset,
        type = type,
        isXDominant = isXDominant,
        categoryIndex = 0,
        fromOffsetIndex = 0
    )
}

private fun binarySearchFrom(
    categoryList: List<BarChartData.OffsetCategory>,
    offset: Offset,
    type: BarChartData.Type,
    isXDominant: Boolean,
    categoryIndex: Int,
    fromOffsetIndex: Int
): TaggedOffset? {
    // Guards categoryList[categoryIndex] below; recursive calls only pass indices already checked
    // against lastIndex.
    if (categoryList.isEmpty()) {
        return null
    }
    when (
        val result = binarySearchCategory(
            category = categoryList[categoryIndex],
            offset = offset,
            isXDominant = isXDominant,
            fromIndex = fromOffsetIndex
        )
    ) {
        is BinarySearchResult.Found -> {
            // A direct hit in the current category wins over anything in later categories.
            return TaggedOffset(
                offset = result.offset,
                tag = categoryList[categoryIndex].tag,
                offsetIndex = result.index
            )
        }

        is BinarySearchResult.InXButNotY -> {
            // The point is within bar result.value's x span but above or below it. For stacked
            // charts, later categories are tried at that same index, since their segment there may
            // cover the point's y; the first that does is returned. Other chart types give no hit.
            return if (type is BarChartData.Type.Stacked) {
                (categoryIndex + 1..categoryList.lastIndex).firstNotNullOfOrNull { nextOffsetCategoryIndex ->
                    categoryList[nextOffsetCategoryIndex].offsets.getOrNull(result.value)?.let { nearByOffset ->
                        with(nearByOffset) {
                            if (containsInYDimension(offset.y)) {
                                TaggedOffset(
                                    offset = this,
                                    tag = categoryList[nextOffsetCategoryIndex].tag,
                                    offsetIndex = result.value
                                )
                            } else {
                                null
                            }
                        }
                    }
                }
            } else {
                null
            }
        }

        is BinarySearchResult.InYButNotX -> {
            // Mirror of the case above: the y span matched but x did not, so later categories are
            // checked on x only.
            return if (type is BarChartData.Type.Stacked) {
                (categoryIndex + 1..categoryList.lastIndex).firstNotNullOfOrNull { nextOffsetCategoryIndex ->
                    categoryList[nextOffsetCategoryIndex].offsets.getOrNull(result.value)?.let { nearByOffset ->
                        with(nearByOffset) {
                            if (containsInXDimension(offset.x)) {
                                TaggedOffset(
                                    offset = this,
                                    tag = categoryList[nextOffsetCategoryIndex].tag,
                                    offsetIndex = result.value
                                )
                            } else {
                                null
                            }
                        }
                    }
                }
            } else {
                null
            }
        }

        is BinarySearchResult.InsertionPoint -> {
            // An insertion point equal to size means the point lies beyond this category's last
            // bar. Example: three bars give insertion point 3; a later category with at least
            // three bars resumes the search from index 2, and shorter ones are skipped.
            if (result.value == categoryList[categoryIndex].offsets.size) {
                // Past the end of this category: continue in the next category that still has that index
                return (categoryIndex + 1..categoryList.lastIndex).firstNotNullOfOrNull { nextOffsetCategoryIndex ->
                    if (result.value - 1 > categoryList[nextOffsetCategoryIndex].offsets.lastIndex) {
                        null
                    } else {
                        // This return inside the lambda exits binarySearchFrom itself, so only the
                        // first category long enough is searched, even if that search yields null.
                        return binarySearchFrom(
                            categoryList = categoryList,
                            offset = offset,
                            type = type,
                            isXDominant = isXDominant,
                            categoryIndex = nextOffsetCategoryIndex,
                            fromOffsetIndex = result.value - 1
                        )
                    }
                }
            } else {
                // The point fell in a gap before bar result.value, so later categories are tested
                // only at the preceding index, with full containment. With insertion point 0 the
                // index is -1, getOrNull gives null and nothing matches. Unlike the partial cases,
                // this runs for every chart type.
                return (categoryIndex + 1..categoryList.lastIndex).firstNotNullOfOrNull { nextOffsetCategoryIndex ->
                    categoryList[nextOffsetCategoryIndex].offsets.getOrNull(result.value - 1)?.let { nearByOffset ->
                        with(nearByOffset) {
                            if (contains(offset)) {
                                TaggedOffset(
                                    offset = this,
                                    tag = categoryList[nextOffsetCategoryIndex].tag,
                                    offsetIndex = result.value - 1
                                )
                            } else {
                                null
                            }
                        }
                    }
                }
            }
        }

        BinarySearchResult.Empty -> {
            // An empty category is skipped, keeping the same start index, until the last category
            // is reached.
            return if (categoryIndex + 1 > categoryList.lastIndex) {
                null
            } else {
                binarySearchFrom(
                    categoryList = categoryList,
                    offset = offset,
                    type = type,
                    isXDominant = isXDominant,
                    categoryIndex = categoryIndex + 1,
                    fromOffsetIndex = fromOffsetIndex
                )
            }
        }
    }
}

/**
 * Binary search over fromIndex..toIndex, both inclusive, narrowing on the dominant axis alone.
 */
private fun binarySearchCategory(
    category: BarChartData.OffsetCategory,
    offset: Offset,
    isXDominant: Boolean,
    fromIndex: Int = 0,
    toIndex: Int = category.offsets.lastIndex,
): BinarySearchResult {
    if (category.offsets.isEmpty()) {
        return BinarySearchResult.Empty
    } else {
        var start = fromIndex
        var end = toIndex
        while (start <= end) {
            // The unsigned shift halves the sum without going negative if the addition overflows
            // Int.
            val mid = (start + end) ushr 1
            val midVal = category.offsets[mid]
            if (isXDominant) {
                when {
                    // Point lies before this bar: discard it and every bar after it.
                    offset.x < midVal.topLeft.x.value -> end = mid - 1
                    offset.x > midVal.topLeft.x.value + midVal.size.width -> start = mid + 1
                    else -> {
                        // Dominant axis overlaps; the other axis decides between a full hit and a
                        // partial result carrying mid.
                        return if (midVal.containsInYDimension(offset.y)) {
                            BinarySearchResult.Found(midVal, mid)
                        } else {
                            BinarySearchResult.InXButNotY(mid)
                        }
                    }
                }
            } else {
                when {
                    // Same narrowing on y when bars are ordered vertically.
                    offset.y < midVal.topLeft.y.value -> end = mid - 1
                    offset.y > midVal.topLeft.y.value + midVal.size.height -> start = mid + 1
                    else -> {
                        return if (midVal.containsInXDimension(offset.x)) {
                            BinarySearchResult.Found(midVal, mid)
                        } else {
                            BinarySearchResult.InYButNotX(mid)
                        }
                    }
                }
            }
        }
        // No bar overlapped, so start is the index of the first bar beginning after the point.
        // Example: bars at x 0–10, 20–30, 40–50 and x = 15: mid 1 sends end to 0, mid 0 sends
        // start to 1, giving InsertionPoint(1).
        return BinarySearchResult.InsertionPoint(start)
    }
}

/** Contains Extension Functions for [BarChartData.OffsetCategory.Offset] **/

internal fun BarChartData.OffsetCategory.Offset.containsInXDimension(
    x: Float
) : Boolean {
    // Both edges count as inside, so a point on the shared edge of touching bars can match either
    // one.
    return x >= topLeft.x.value && x <= topLeft.x.value + size.width
}

internal fun BarChartData.OffsetCategory.Offset.containsInYDimension(
    y: Float
) : Boolean {
    return y >= topLeft.y.value && y <= topLeft.y.value + size.height
}

internal fun BarChartData.OffsetCategory.Offset.contains(
    offset: Offset
) : Boolean {
    // True only when the point is inside on both axes.
    return containsInXDimension(offset.x) && containsInYDimension(offset.y)
}
