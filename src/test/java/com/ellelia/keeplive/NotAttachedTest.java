/*
 * Checks that each listed module call replies with code 1 when the page instance's context is the
 * Application rather than an Activity.
 */
package com.ellelia.keeplive;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;

public class NotAttachedTest extends ModuleTestBase {

    @Test
    public void callsThatNeedAnActivityAnswerCode1WithoutOne() throws Exception {
        // The module then has no Activity to work with.
        module.mUniSDKInstance = new UniSDKInstance(app);
        String[] calls = {"startKeep", "stopKeep", "openSetting", "gotoWhiteList", "isIgnoringBatteryOptimizations",
                "requestIgnoreBatteryOptimizations", "setPowerKeeper", "startToAutoStartSetting", "isAutoStart",
                "isAlertWindow", "requestAlertWindow", "openNotifySetting", "enabledNotificationListeners",
                "openNotifyListenerSetting", "startNotifyListener", "stopNotifyListener", "clearNotify"};
        for (String name : calls) {
            replies.clear();
            try {
                // Tries the (JSONObject, callback) signature first; the {mode:0} args are only
                // passed to calls that take them.
                module.getClass().getMethod(name, JSONObject.class, UniJSCallback.class)
                        .invoke(module, args("{mode:0}"), callback);
            } catch (NoSuchMethodException e) {
                // Calls that take only a callback are found here, after the first lookup throws.
                module.getClass().getMethod(name, UniJSCallback.class).invoke(module, callback);
            }
            // The call's name is the assertion message, so a failure names the call, and clearing
            // replies first keeps an earlier call's reply from passing the check.
            assertEquals(name, 1, reply().getIntValue("code"));
        }
    }
}
