/*
 * Renders a small label-over-icon layout to a bitmap and wraps it in MarkerOptions for the map.
 */
package com.evsatro.runfast.map.marker

import android.content.Context
import android.view.LayoutInflater
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MarkerOptions
import com.evsatro.runfast.databinding.MarkerLabelBinding

/**
 * 生成带文字的标记：图标上方显示 text（为空时只有图标），标题同 text
 */
object MarkerOptionsGenerator {
    fun generate(context: Context, text: String, @DrawableRes icon: Int): MarkerOptions {
        val view = MarkerLabelBinding.inflate(LayoutInflater.from(context))
        view.tvLabel.text = text
        // Empty text hides the label, and the empty title also makes InfoWindow show nothing for
        // this marker.
        view.tvLabel.isVisible = text.isNotEmpty()
        view.ivIcon.setImageResource(icon)
        return MarkerOptions()
            .anchor(0.5f, 1f)
            .icon(BitmapDescriptorFactory.fromView(view.root))
            .title(text)
    }
}
