/*
 * Holds the same three fields as ClickedPoint but is a separate type, so a DraggedPoint never
 * equals a ClickedPoint.
 */
package com.norbefen.charts.line.model

data class DraggedPoint(
    val index: Int,
    val lineTag: Int,
    val isLeftAxis: Boolean
)
