/*
 * Holds the province, city and district tree parsed from JSON; toString at every level returns the
 * name, so pickers and adapters that print items show names. A city's children may be null, while
 * a province's default to an empty list.
 */
package com.evsatro.runfast.ui.personalInfo

/**
 * 省市区树：省 -> 市（CityBean）-> 区县（Area）。选择器显示名称。
 */
data class ProvinceJsonBean(
    val id: String = "",
    val name: String = "",
    val children: List<CityBean> = listOf()
) {
    fun getPickerViewText(): String = name

    override fun toString(): String = name

    data class CityBean(
        val id: String = "",
        val name: String = "",
        val children: List<Area>? = null
    ) {
        override fun toString(): String = name
    }

    data class Area(
        val id: String = "",
        val name: String = ""
    ) {
        override fun toString(): String = name
    }
}
