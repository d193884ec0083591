// Stand-in for Baidu map SDK's OverlayOptions (com.baidu.mapapi.map).
package com.baidu.mapapi.map;

import java.util.List;

public abstract class OverlayOptions {
    abstract Overlay create(List<Overlay> onMap);
}
