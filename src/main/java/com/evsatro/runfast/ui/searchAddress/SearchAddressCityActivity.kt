/*
 * Shows a searchable city list. Cities are fetched once on start and again whenever the keyboard's
 * search action is pressed. Each response is flattened into a single list of name rows, with a
 * divider row after each group. That list is the same instance the CityAdapter was given, so every
 * response rebuilds it in place and then refreshes the RecyclerView.
 */
package com.evsatro.runfast.ui.searchAddress

import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.ActivitySearchAddressCityBinding
import com.evsatro.runfast.model.SearchAddressCityBean
import com.evsatro.runfast.model.SearchAddressCityResult
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.utils.throttleClicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SearchAddressCityActivity : BaseActivityNoP<ActivitySearchAddressCityBinding>() {
    /**
     * The adapter holds this exact instance, so it must only be changed in place, never
     * reassigned, or the RecyclerView would stop seeing updates.
     */
    private var allCity = ArrayList<SearchAddressCityBean>()

    override fun getViewBinding(): ActivitySearchAddressCityBinding {
        return ActivitySearchAddressCityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding.vTop.tvTitle.text = "选择城市"
        binding.vTop.btnBack.throttleClicks {
            finish()
        }

        // Returns true only for the search action so that action is consumed; any other action
        // falls through to default handling.
        binding.etSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchCity(binding.etSearch.text.toString())
                true
            } else {
                false
            }
        }
    }

    override fun initVariables() {
        binding.rvContent.layoutManager = LinearLayoutManager(this)
        binding.rvContent.adapter = CityAdapter(this, allCity)
    }

    override fun fetchData() {
        searchCity()
    }

    /**
     * fetchData calls this with no argument, so the initial request sends the default string;
     * later calls send whatever text is in the search box.
     */
    private fun searchCity(searchString: String = "") {
        composite.add(RetrofitWrap.api.getAddressCity(searchString)
            .subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribeWith(object :
                ApiSubscriber<ArrayList<SearchAddressCityResult>>() {
                override fun onStart() {
                    super.onStart()

                }

                override fun onFinish() {
                    super.onFinish()

                }

                override fun onFail(error: NetErrorException) {
                    super.onFail(error)

                }

                override fun onSuccess(res: ArrayList<SearchAddressCityResult>) {
                    // Clearing first makes each response replace the previous list instead of
                    // appending to it.
                    allCity.clear()
                    // For example, groups ["A","B"] and ["C"] give five rows: A, B (last),
                    // divider, C (last), divider. Null names become empty strings.
                    res.forEach { result ->
                        result.lists.forEach {
                            // The last name of each group is flagged so the list can style it
                            allCity.add(SearchAddressCityBean("type_name", it ?: "", result.lists.indexOf(it) == result.lists.size - 1))
                        }
                        allCity.add(SearchAddressCityBean("type_drive"))
                    }
                    // A full refresh is needed because the whole list was rebuilt rather than
                    // edited item by item.
                    binding.rvContent.adapter?.notifyDataSetChanged()
                }
            }));
    }
}
