// Stand-in for Baidu map SDK's Overlay (com.baidu.mapapi.map): kept on its map until removed.
package com.baidu.mapapi.map;

import java.util.List;

public abstract class Overlay {
    private final List<Overlay> onMap;

    Overlay(List<Overlay> onMap) {
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }
}
