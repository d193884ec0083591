/*
 * Lists the named actions an event can carry, such as refreshing orders, push alias and connect
 * state, balance lookups and date filters.
 */
package com.evsatro.runfast.global

enum class EventAction {
    REFRESH_ORDERS,

    PUSH_REFRESH_ORDERS,

    PUSH_RESET_ALIAS,

    SET_PUSH_ALIAS_STATE,

    GET_MERCHANT_INFO,

    GET_BALANCE,

    COMMON_ADDRESS_ACTIVITY_GET_ADDRESS,

    SEND_STATISTICS_ACTIVITY_FILTER_DATE,

    PAYMENT_OFFLINE_ACTIVITY_FILTER_DATE,

    UPDATE_ORDER_STAT,

    CHECK_OVER_TIME_ORDER,

    UPDATE_TAB_INDEX,

    REFRESH_ERROR_ORDERS,

    SET_PUSH_CONNECT_STATE
}
