// Stand-in for the iFlytek speech SDK: the dictation cloud. The microphone stands in as a settable
// utterance, which each session "hears" and reports, a second later, as one dictation result on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class SpeechRecognizer {
    private static String utterance;

    public static void setUtterance(String text) {
        utterance = text;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (listener != null) listener.onInit(ErrorCode.SUCCESS);
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        final String text = utterance;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            listener.onBeginOfSpeech();
            listener.onVolumeChanged(15, new byte[1280]);
        });
        // The speaker takes a second to say it.
        main.postDelayed(() -> {
            listener.onEndOfSpeech();
            if (text == null || text.isEmpty()) {
                listener.onError(new SpeechError("No speech heard"));
                return;
            }
            listener.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":"
                    + JSONObject.quote(text) + "}]}]}"), true);
        }, 1000);
        return ErrorCode.SUCCESS;
    }

    // Ends the recording; the result of what was heard still arrives.
    public void stopListening() {
    }
}
