// Stand-in for the uni-app host SDK (not served by any registry): only what the plugin uses.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** Base of a native module; the host sets mUniSDKInstance to the page's instance after creating it. */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
