/*
 * Single entry point for loading a remote image URL into an ImageView through Glide.
 */
package com.evsatro.runfast.image

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide

object ImageLoader {

    /**
     * 加载网络图片，加载中与失败时显示 placeholder；页面已销毁时 Glide 抛出 IllegalArgumentException
     */
    @JvmStatic
    fun loadImageFromHttp(context: Context, url: String?, @DrawableRes placeholder: Int, target: ImageView) {
        // Glide.with(context) ties the request to that context's lifecycle.
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder).into(target)
    }
}
