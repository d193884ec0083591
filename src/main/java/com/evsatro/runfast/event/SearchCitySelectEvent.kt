package com.evsatro.runfast.event

/**
 * 选择城市页选中的城市，经 utils.EventBus 发给地图选址页
 */
class SearchCitySelectEvent(val selectCity: String)
