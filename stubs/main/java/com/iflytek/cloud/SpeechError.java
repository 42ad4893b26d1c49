// Stand-in for the iFlytek speech SDK: a failed recognition.
package com.iflytek.cloud;

public class SpeechError {
    private final String description;

    public SpeechError(String description) {
        this.description = description;
    }

    public String getErrorDescription() {
        return description;
    }

    public String getHtmlDescription(boolean withCode) {
        return description;
    }
}
