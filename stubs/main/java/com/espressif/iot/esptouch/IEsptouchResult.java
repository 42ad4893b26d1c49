// Stand-in for the ESPTouch library: one device's answer.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
    boolean isSuc();

    String getBssid();
}
