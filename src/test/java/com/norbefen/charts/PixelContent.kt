/*
 * Test helpers: content is drawn at density 1, so each dp size and offset in the chart assertions
 * is also a pixel count.
 */
package com.norbefen.charts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.Density

/** Sets test content at one pixel per dp. */
internal fun ComposeContentTestRule.setPixelContent(content: @Composable () -> Unit) = setContent {
    CompositionLocalProvider(LocalDensity provides Density(1f)) { content() }
}

/**
 * Captures the root as an image; map[x, y] then reads one pixel's colour.
 */
internal fun ComposeContentTestRule.pixels() = onRoot().captureToImage().toPixelMap()
