/*
 * Immutable record of an index, a line tag and a left-axis flag; as a data class it compares field
 * by field.
 */
package com.norbefen.charts.line.model

data class ClickedPoint(
    val index: Int,
    val lineTag: Int,
    val isLeftAxis: Boolean
)
