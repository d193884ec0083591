/*
 * One log entry persisted as a LitePal table row; every column is a nullable string, and saving
 * comes from LitePalSupport.
 */
package com.evsatro.runfast.model

import org.litepal.crud.LitePalSupport

/**
 * 本地保存的推送/页面事件日志（LitePal 表），可在推送设置中上传。
 */
class LogEvent : LitePalSupport() {
    var phoneVersion: String? = null
    var phoneBattery: String? = null
    var appInfo: String? = null
    var userTel: String? = null
    var topics: String? = null
    var event: String? = null
    var time: String? = null
    var date: String? = null
    var registrationID: String? = null
}
