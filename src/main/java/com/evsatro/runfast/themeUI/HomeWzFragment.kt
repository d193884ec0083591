package com.evsatro.runfast.themeUI

/** WZSH 主题首页：灰色13号标签、带阴影的时间菜单（由主题决定），单数为角标 */
class HomeWzFragment : BaseHomeFragment()
