/*
 * Holds the filing number returned by the getFilingsNumber request.
 */
package com.evsatro.runfast.model

data class FilingsNumberResult(
    val filings_number: String? = ""
)
