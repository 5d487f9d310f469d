// Stand-in for the uni-app host SDK (not served by any registry): only what the plugin uses.
package io.dcloud.feature.uniapp;

import android.content.Context;

import com.taobao.weex.WXSDKManager;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** A page's instance: its context (the page's Activity), its id, and the global events fired to its JS. */
public class UniSDKInstance {
    private static final AtomicInteger sNextId = new AtomicInteger();

    private final Context mContext;
    private final String mInstanceId;
    /** Each global event fired, name and params, in order; the page side reads them from here. */
    public final List<Map.Entry<String, Map<String, Object>>> firedEvents = new CopyOnWriteArrayList<>();

    public UniSDKInstance(Context context) {
        mContext = context;
        mInstanceId = String.valueOf(sNextId.incrementAndGet());
        WXSDKManager.getInstance().register(this);
    }

    public Context getContext() {
        return mContext;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        firedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, params));
    }
}
