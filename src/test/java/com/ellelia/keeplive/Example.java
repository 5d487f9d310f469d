package com.ellelia.keeplive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the uni-app host's part, and Android's, under Robolectric. It binds a page (an
 * Activity) to a host instance, creates the module that package.json names, then makes each call
 * of a JSON list the way a JS page does and prints each reply and global event. Not part of the
 * test run: mvn -q test -Dtest=Example -Dcalls=example/calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    @Test
    public void run() throws Exception {
        WXEnvironment.sApplication = app;
        // Android tells a connection of a lost service, not of its own unbindService.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(page);
        String moduleClass = JSON.parseObject(read("package.json")).getJSONObject("_dp_nativeplugin")
                .getJSONObject("android").getJSONArray("plugins").getJSONObject(0).getString("class");
        UniModule module = (UniModule) Class.forName(moduleClass).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = instance;

        int eventsShown = 0;
        for (Object item : JSON.parseArray(read(System.getProperty("calls", "example/calls.json")))) {
            JSONObject call = (JSONObject) item;
            if (call.containsKey("wait")) {
                System.out.println("wait " + call.getIntValue("wait") + " min");
                passMinutes(call.getIntValue("wait"));
            } else {
                System.out.println(call.getString("method") + "(" + JSON.toJSONString(call.get("args")) + ")");
                invoke(module, call.getString("method"), call.getJSONObject("args"));
            }
            startServices();
            for (; eventsShown < instance.firedEvents.size(); eventsShown++) {
                Map.Entry<String, Map<String, Object>> event = instance.firedEvents.get(eventsShown);
                System.out.println("  event: " + event.getKey() + " " + JSON.toJSONString(event.getValue()));
            }
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Calls the module's @UniJSMethod of that name as the host does, with a callback that prints. */
    private static void invoke(UniModule module, String name, JSONObject args) throws Exception {
        UniJSCallback callback = data -> System.out.println("  reply: " + JSON.toJSONString(data));
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                if (method.getParameterTypes().length == 2) {
                    method.invoke(module, args == null ? new JSONObject() : args, callback);
                } else {
                    method.invoke(module, callback);
                }
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        System.out.println("  no such method");
    }

    /** Starts the services the app asked for, and ends the stopped ones, as Android would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
                running.put(name, controller);
                System.out.println("  service started: " + name);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stop(intent.getComponent().getClassName());
        }
        for (Iterator<String> it = running.keySet().iterator(); it.hasNext(); ) {
            String name = it.next();
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                running.get(name).destroy();
                it.remove();
                System.out.println("  service stopped: " + name);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private void stop(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
            System.out.println("  service stopped: " + name);
        }
    }

    /** Moves the clock on, running each scheduled job when its interval has passed. */
    private void passMinutes(int minutes) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (long left = minutes * 60_000L; left > 0; ) {
            List<JobInfo> jobs = scheduler.getAllPendingJobs();
            long interval = jobs.isEmpty() ? Long.MAX_VALUE : jobs.get(0).getMinLatencyMillis();
            long step = Math.min(left, interval);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            left -= step;
            if (step == interval) {
                for (JobInfo job : jobs) {
                    System.out.println("  job run: " + job.getService().getClassName());
                    ((JobService) Robolectric.buildService(Class.forName(job.getService().getClassName())
                            .asSubclass(Service.class)).create().get()).onStartJob(null);
                }
                startServices();
            }
        }
    }
}
