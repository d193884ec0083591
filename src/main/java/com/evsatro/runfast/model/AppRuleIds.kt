package com.evsatro.runfast.model

/**
 * 系统规则权限（如 "merchant_register" 表示开放注册）。
 */
data class AppRuleIds(
    val ruleId: List<String> = listOf()
)
