/*
 * Shows a team's qualification details taken from the launching intent's "data" extra: the name,
 * the address and a business image loaded with Glide. It also makes the phone field tappable.
 * Tapping it builds a menu from the comma-separated backup phone string, with a heading item
 * first, and dialing the chosen number goes through CommonUtils.call. If no number survives
 * parsing, a toast is shown instead of the menu.
 */
package com.evsatro.runfast.ui.setting

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.evsatro.runfast.R
import com.evsatro.runfast.databinding.ActivityTeamAuthBinding
import com.evsatro.runfast.model.ItemCommonMenuBean
import com.evsatro.runfast.model.TeamAuthBean
import com.evsatro.runfast.ui.dialog.CommonMenuPop
import com.evsatro.runfast.utils.CommonUtils
import com.evsatro.runfast.utils.ToastUtils
import com.evsatro.runfast.utils.throttleClicks
import com.lxj.xpopup.core.BasePopupView

class TeamAuthActivity : AppCompatActivity() {

    val binding: ActivityTeamAuthBinding by lazy { ActivityTeamAuthBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // This may be null when the extra is absent; then only the back button is wired and the
        // views keep their layout defaults.
        val bean = intent.getParcelableExtra<TeamAuthBean>("data")

        binding.rlHead.btnBack.setOnClickListener {
            finish()
        }

        if (null != bean) {
            binding.tvName.text = bean.team_name
            binding.tvAdd.text = bean.address
            binding.rlHead.tvTitle.text = "团队资质"
                Glide.with(this).load(bean.business_img).into(binding.ivImage)

            binding.tvTel.throttleClicks {
                // A null phone string becomes "", which splits into one empty piece, so only the
                // heading is added and the toast is shown.
                telBottomPop(bean.backup_contact_tel ?:"")
            }
        }

    }

    //电话弹窗
    private fun telBottomPop(telList: String) {
        val list = ArrayList<ItemCommonMenuBean>()
        list.add(ItemCommonMenuBean(title = "联系电话"))
        try {
            telList.split(",").forEach {
                if (it != "") {
                    list.add(ItemCommonMenuBean(it, R.color.main, null, null))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Size 1 means only the heading was added, e.g. ",," splits into three empty pieces that
        // are all skipped.
        if (list.size == 1) {
            ToastUtils.toast("团队未设置联系电话")
            return
        }

        CommonMenuPop(this@TeamAuthActivity, list) { popupView: BasePopupView?, position: Int, bean: ItemCommonMenuBean ->
            if (!bean.title.equals("联系电话")) {
                popupView?.dismiss()
                CommonUtils.call(this@TeamAuthActivity, bean.title)
            }
        }.show()
    }

}
