// Stand-in for XPopup 2.x's PopupAnimation (com.lxj.xpopup.enums): the animation the code asks for.
package com.lxj.xpopup.enums;

public enum PopupAnimation {
    TranslateFromTop
}
