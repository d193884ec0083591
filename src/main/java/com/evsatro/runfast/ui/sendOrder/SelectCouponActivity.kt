package com.evsatro.runfast.ui.sendOrder

/** 选择优惠券：页面已由 SelectCouponDialog 代替，这个类只作优惠券请求的 tag */
class SelectCouponActivity
