package com.evsatro.runfast.themeUI

/** SUSONG 主题首页：标签样式同默认主题，单数为角标 */
class HomeSuSongFragment : BaseHomeFragment()
