/*
 * Bundles scrollJump and max as one immutable value compared by content.
 */
package com.norbefen.charts.common.model

data class Zoom(val scrollJump: Float, val max: Float)
