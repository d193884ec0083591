package com.evsatro.runfast.utils

/**
 * 倒计时（发送验证码后 60 秒）：即系统的 CountDownTimer
 */
typealias CountDownTimer = android.os.CountDownTimer
