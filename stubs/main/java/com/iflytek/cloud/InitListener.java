// Stand-in for the iFlytek speech SDK: engine set-up callback.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
