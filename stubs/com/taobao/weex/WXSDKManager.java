// Stand-in for the uni-app host SDK (not served by any registry): only what the plugin uses.
package com.taobao.weex;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's look-up of live page instances by their id. */
public class WXSDKManager {
    private static final WXSDKManager sInstance = new WXSDKManager();
    private final Map<String, UniSDKInstance> mInstances = new ConcurrentHashMap<>();

    public static WXSDKManager getInstance() {
        return sInstance;
    }

    public void register(UniSDKInstance instance) {
        mInstances.put(instance.getInstanceId(), instance);
    }

    public UniSDKInstance getSDKInstance(String instanceId) {
        return instanceId == null ? null : mInstances.get(instanceId);
    }
}
