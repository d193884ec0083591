/*
 * Shows the aggregated account as two tabs over a ViewPager2, each page an
 * AggregationAccountFragment. Fragments, ids and titles are parallel lists read by position. Each
 * tab gets a custom ItemTabBinding view. The mediator callback styles position 0 as selected, and
 * the tab listener toggles bold text and the underline afterwards. Swiping is turned off, so pages
 * change only through the tabs.
 */
package com.evsatro.runfast.ui.aggregationAccount

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.ActivityAggregationAccountBinding
import com.evsatro.runfast.databinding.ItemTabBinding
import com.evsatro.runfast.ui.adapters.MainFragmentAdapter

class AggregationAccountActivity : BaseActivityNoP<ActivityAggregationAccountBinding>() {
    override fun getViewBinding(): ActivityAggregationAccountBinding {
        return ActivityAggregationAccountBinding.inflate(layoutInflater)
    }

    override fun initVariables() {

    }

    override fun initView() {
        binding.vTop.tvTitle.text = "聚合账户"


        // Argument 1 pairs with the first title and 2 with the second, through their order in the
        // lists below.
        val availableFragment = AggregationAccountFragment.getInstance(1)
        val unavailableFragment = AggregationAccountFragment.getInstance(2)

        val fragments = arrayListOf<Fragment>(
            availableFragment,
            unavailableFragment
        )

        // One id per fragment, taken from its hashCode, in the same order as fragments.
        val ids = arrayListOf(
            availableFragment.hashCode().toLong(),
            unavailableFragment.hashCode().toLong()
        )

        val titles = arrayListOf(
            "可用余额",
            "不可用余额"
        )

        binding.viewpager2.adapter = MainFragmentAdapter(
            fragments,
            ids,
            supportFragmentManager,
            lifecycle
        )

        binding.viewpager2.isUserInputEnabled = false
        // With only two pages, a limit of 2 keeps both pages created.
        binding.viewpager2.offscreenPageLimit = 2

        // Runs once per tab on attach; position 0 starts bold with its line shown because it is
        // the initial page.
        TabLayoutMediator(binding.vTab, binding.viewpager2, true) { tab, position ->
            val tabBinding = ItemTabBinding.inflate(LayoutInflater.from(this))
            tabBinding.run{
                tvText.text = titles[position]
                tvText.setTextColor(resources.getColor(R.color.white))
                tvText.setTypeface(if (position == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
                vLine.visibility = if (position == 0) View.VISIBLE else View.INVISIBLE
            }

            tab.customView = tabBinding.root
        }.attach()

        // Added after attach, so it reacts only to later selection changes. Both states keep white
        // text and differ only in typeface and line visibility.
        binding.vTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Binds to the custom view set in the mediator callback rather than inflating a
                // new one.
                val itemTabBinding = ItemTabBinding.bind(tab!!.customView!!)
                itemTabBinding.run{
                    tvText.setTextColor(resources.getColor(R.color.white))
                    tvText.setTypeface(Typeface.DEFAULT_BOLD)
                    vLine.visibility = View.VISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val itemTabBinding = ItemTabBinding.bind(tab!!.customView!!)
                itemTabBinding.run{
                    tvText.setTextColor(resources.getColor(R.color.white))
                    tvText.setTypeface(Typeface.DEFAULT)
                    vLine.visibility = View.INVISIBLE
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })
    }

    override fun fetchData() {

    }
}
