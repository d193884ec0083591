// Stand-in for Baidu search SDK's PoiIndoorResult (com.baidu.mapapi.search.poi): never delivered here.
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {
}
