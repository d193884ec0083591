package com.evsatro.runfast.utils

/**
 * 32位小写 md5，同 String.md5()
 */
fun md5(text: String): String = text.md5()
