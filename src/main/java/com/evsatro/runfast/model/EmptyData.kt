package com.evsatro.runfast.model

/**
 * 无内容返回时的占位类型（data 为空数组）。
 */
class EmptyData
