/*
 * Creates one TextToSpeech on the application context and ignores later init calls. In its
 * callback it records success only if the engine started and setLanguage for Chinese returned
 * LANG_AVAILABLE or higher.
 */
package com.evsatro.runfast.utils

import android.content.Context
import android.speech.tts.TextToSpeech
import com.evsatro.runfast.global.GlobalVariables
import java.util.Locale

/**
 * 语音播报引擎，初始化结果记在 GlobalVariables.ttsInitSuc
 */
object TTSSpeaker {

    private var tts: TextToSpeech? = null

    fun init(context: Context) {
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            GlobalVariables.ttsInitSuc = status == TextToSpeech.SUCCESS &&
                    tts?.setLanguage(Locale.CHINA)?.let { it >= TextToSpeech.LANG_AVAILABLE } == true
        }
    }
}
