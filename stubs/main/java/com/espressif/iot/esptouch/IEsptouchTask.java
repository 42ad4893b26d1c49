// Stand-in for the ESPTouch library: a Wi-Fi configuration run.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
