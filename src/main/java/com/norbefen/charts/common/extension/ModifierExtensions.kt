package com.norbefen.charts.common.extension

import androidx.compose.ui.Modifier

/**
 * Conditional modifications on [Modifier].
 *
 * @param condition whether [then] should be applied
 * @param then the modifier to append
 * @return when [condition] matches [Modifier.then] with [then], otherwise returns unchanged [Modifier]
 */
internal fun Modifier.if_(
    condition: Boolean,
    then: Modifier
): Modifier =
    if (condition) then(then) else this
