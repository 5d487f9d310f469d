// Stand-in for the uni-app host SDK (not served by any registry): only what the plugin uses.
package com.taobao.weex;

import android.app.Application;

/** The host keeps its Application here when it starts. */
public class WXEnvironment {
    public static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
