// Stand-in for the iFlytek speech SDK: speech output. Keeps the last text and voice it was given
// and reports begin and completion on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {
    private static String lastText, lastVoice;
    private String voice;

    public static String getLastText() {
        return lastText;
    }

    public static String getLastVoice() {
        return lastVoice;
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (listener != null) listener.onInit(ErrorCode.SUCCESS);
        return new SpeechSynthesizer();
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.VOICE_NAME.equals(key)) voice = value;
        return true;
    }

    public int startSpeaking(String text, final SynthesizerListener listener) {
        lastText = text;
        lastVoice = voice;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onSpeakBegin();
            listener.onCompleted(null);
        });
        return ErrorCode.SUCCESS;
    }
}
