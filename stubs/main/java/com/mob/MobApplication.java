// Replacement for the Mob SDK's application base class.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
