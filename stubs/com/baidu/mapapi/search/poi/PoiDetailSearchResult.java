// Stand-in for Baidu search SDK's PoiDetailSearchResult (com.baidu.mapapi.search.poi): never delivered here.
package com.baidu.mapapi.search.poi;

public class PoiDetailSearchResult {
}
