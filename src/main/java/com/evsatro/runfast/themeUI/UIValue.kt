/*
 * Theme variants, each keyed by a string id; fromValue returns null when no id matches.
 */
package com.evsatro.runfast.themeUI

enum class UIValue(var value: String) {
    DEFAULTUI("0"),
    WZSH("476"),
    SUSONG("446");


    companion object {
        fun fromValue(value: String): UIValue? {
            return UIValue.entries.find { it.value == value }
        }
    }
}
