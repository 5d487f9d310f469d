/*
 * Gives each test a Robolectric Activity wrapped in a page instance, with a new module bound to it
 * as the host binds it, and keeps every callback reply in order so a test can read the latest.
 * attach runs before each test and fills app, page, instance and module. resetStatics runs after
 * each test and clears static fields the module can set, so one test's state does not carry into
 * the next.
 */
package com.ellelia.keeplive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ellelia.keeplive.config.GlobalConfig;
import com.ellelia.keeplive.service.LocalService;
import com.taobao.weex.WXEnvironment;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A page bound to a host instance and the module, set up as the host does it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    protected Application app;
    protected Activity page;
    protected UniSDKInstance instance;
    protected FunKeepLiveModel module;
    protected final List<JSONObject> replies = new ArrayList<>();
    /**
     * Casts each reply to JSONObject, so a reply of any other type fails the test with a
     * ClassCastException.
     */
    protected final UniJSCallback callback = data -> replies.add((JSONObject) data);

    @Before
    public void attach() {
        app = RuntimeEnvironment.getApplication();
        // Code that reads the Application through WXEnvironment.getApplication() gets this test's
        // Application.
        WXEnvironment.sApplication = app;
        page = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(page);
        module = new FunKeepLiveModel();
        module.mUniSDKInstance = instance;
    }

    @After
    public void resetStatics() {
        GlobalConfig.doCall = null;
        KeepLive.sForegroundNotification = null;
        LocalService.isRunning = false;
    }

    protected static JSONObject args(String json) {
        return JSON.parseObject(json);
    }

    protected JSONObject reply() {
        // Returns the most recent reply and throws if the call under test never replied.
        return replies.get(replies.size() - 1);
    }

    protected Intent nextStartedActivity() {
        // Pops the intent, so each call returns the next started activity, or null when none is
        // left.
        return shadowOf(app).getNextStartedActivity();
    }
}
