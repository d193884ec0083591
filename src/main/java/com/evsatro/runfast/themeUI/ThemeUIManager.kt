/*
 * Holds the current theme variant, set from a string id, and maps it to the matching home Fragment
 * and per-variant checks. Until setOem is called, the variant is WZSH.
 */
package com.evsatro.runfast.themeUI

import androidx.fragment.app.Fragment

object ThemeUIManager {
    /**
     * 老格式的厂家标识
     */
    var OEM:UIValue = UIValue.WZSH


    /**
     * An unknown id falls back to DEFAULTUI; for example "476" gives WZSH and "999" gives
     * DEFAULTUI.
     */
    fun setOem(id:String){
        var res = UIValue.fromValue(id)
        if(res != null){
            OEM = res
        }else{
            OEM = UIValue.DEFAULTUI
        }
    }

    /**
     * 获取当前首页的Fragment Instance
     */
    fun getCurrentHomeFragment(): Fragment{
        // The when has no else, so a new UIValue entry needs a branch here to compile; each call
        // builds a new Fragment.
        return when(OEM){
            UIValue.DEFAULTUI -> HomeDefaultFragment();
            UIValue.WZSH ->      HomeWzFragment();
            UIValue.SUSONG ->    HomeSuSongFragment();
        }
    }

    fun getCurrentThemeUI():UIValue{
        return this.OEM;
    }


    fun isDefaultUI():Boolean{
        return this.OEM == UIValue.DEFAULTUI;
    }
    fun isWzShUI():Boolean{
        return this.OEM == UIValue.WZSH;
    }
    fun isSuSongUI():Boolean{
        return this.OEM == UIValue.SUSONG;
    }
}
