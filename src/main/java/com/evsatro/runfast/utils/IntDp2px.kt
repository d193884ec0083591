/*
 * Adds the 10.dp2px() form, which delegates to the top-level dp2px.
 */
package com.evsatro.runfast.utils

fun Int.dp2px(): Int = dp2px(this)
