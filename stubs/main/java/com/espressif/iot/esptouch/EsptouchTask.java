// Stand-in for the ESPTouch library: no Wi-Fi device can be had, so the stand-in device always
// takes the credentials and answers with its MAC (the stand-in cloud holds its registration).
package com.espressif.iot.esptouch;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    public static final String STANDIN_DEVICE_MAC = "a0b1c2d3e4f5";

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        return Collections.<IEsptouchResult>singletonList(new IEsptouchResult() {
            @Override
            public boolean isSuc() {
                return true;
            }

            @Override
            public String getBssid() {
                return STANDIN_DEVICE_MAC;
            }
        });
    }
}
