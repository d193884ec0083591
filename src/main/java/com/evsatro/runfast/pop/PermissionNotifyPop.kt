/*
 * Shows a notice that slides in at the top of the screen and explains why a permission is used,
 * unless a stored flag for that PermissionNotifyType says to skip it. A single object-level field
 * tracks the current popup so dismiss can close it from outside. The popup clears that field
 * itself when it closes.
 */
package com.evsatro.runfast.pop

import android.content.Context
import android.widget.FrameLayout
import com.evsatro.runfast.R
import com.evsatro.runfast.databinding.PopPermissionNotifyBinding
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.evsatro.runfast.utils.DisplayUtils
import com.evsatro.runfast.utils.dp2px
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.PositionPopupView
import com.lxj.xpopup.enums.PopupAnimation

object PermissionNotifyPop {
    /**
     * Tracks at most one popup, and a later show overwrites it.
     */
    private var xpopView: BasePopupView? = null

    /**
     * Does nothing unless the tracked popup is currently showing; otherwise it dismisses the popup
     * and drops the reference.
     */
    fun dismiss() {
        if (xpopView != null && xpopView!!.isShow) {
            xpopView?.dismiss()
            xpopView = null
        }
    }

    fun show(context: Context, type: PermissionNotifyType) {
        // A true boolean under the type's key suppresses the notice. This object only reads that
        // flag and never writes it.
        if (SharedPreferenceUtil.getBoolean(type.value, false)) {
            return
        }

        // The popup cannot be dismissed by an outside touch or dragged, has no shadow, and is
        // destroyed on dismiss. It is centred horizontally and slides in from the top.
        xpopView = XPopup.Builder(context)
            .dismissOnTouchOutside(false)
            .hasShadowBg(false)
            .enableDrag(false)
            .isDestroyOnDismiss(true)
            .isCenterHorizontal(true)
            .popupAnimation(PopupAnimation.TranslateFromTop)
            .asCustom(object : PositionPopupView(context) {
                override fun getImplLayoutId(): Int {
                    return R.layout.pop_permission_notify
                }

                // However it closes (back, its Activity finishing), the popup is let go here.
                override fun onDismiss() {
                    super.onDismiss()
                    // The identity check keeps a newer popup's reference when an older one closes
                    // after it.
                    if (xpopView === this) xpopView = null
                }

                override fun onCreate() {
                    val binding = PopPermissionNotifyBinding.bind(popupImplView)
                    val layoutParams = binding.root.layoutParams as FrameLayout.LayoutParams
                    // Width is the screen width less 30.dp2px(), split evenly on both sides
                    // because the popup is centred horizontally.
                    layoutParams.width = DisplayUtils.screenWidth - 30.dp2px()
                    binding.root.layoutParams = layoutParams
                    when (type) {
                        PermissionNotifyType.LOCATION -> {
                            binding.tvTitle.text = "位置权限使用说明"
                            binding.tvContent.text = "访问商户位置主要用于添加取货地址、送达地址、添加门店地址、订单详情"
                            binding.ivIcon.setImageResource(R.mipmap.icon_permission_location)
                        }

                        PermissionNotifyType.CAMERA -> {
                            binding.tvTitle.text = "相机权限使用说明"
                            binding.tvContent.text = "访问商户相机主要用于手动录单、拍照发单、修改商户头像、添加打印机"
                            binding.ivIcon.setImageResource(R.mipmap.icon_permission_camera)
                        }

                        PermissionNotifyType.STORAGE -> {
                            binding.tvTitle.text = "存储权限使用说明"
                            binding.tvContent.text = "访问商户储存权限主要用于手动录单、拍照发单、修改商户头像"
                            binding.ivIcon.setImageResource(R.mipmap.icon_permission_storage)
                        }

                        // This combined type reuses the storage icon.
                        PermissionNotifyType.CAMERA_STORAGE -> {
                            binding.tvTitle.text = "相机、存储权限使用说明"
                            binding.tvContent.text = "访问商户相机权限、存储权限主要用于实名认证、更换头像"
                            binding.ivIcon.setImageResource(R.mipmap.icon_permission_storage)
                        }
                    }
                }
            })
            .show()
    }
}
