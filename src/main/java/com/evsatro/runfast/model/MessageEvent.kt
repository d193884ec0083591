package com.evsatro.runfast.model

import com.evsatro.runfast.global.EventAction

/**
 * EventBus 事件：动作和可选的值。
 */
class MessageEvent<T> @JvmOverloads constructor(val action: EventAction, val value: T? = null)

/** Kotlin 中不带值、不写类型参数的事件 */
fun MessageEvent(action: EventAction): MessageEvent<Any> = MessageEvent<Any>(action, null)
