/*
 * Login response: the session token and, optionally, the merchant's details.
 */
package com.evsatro.runfast.model

data class LoginBean(
    val token: String = "",
    val merchant: Merchant? = null
)
