package com.ellelia.keeplive;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ellelia.keeplive.config.ForegroundNotification;
import com.ellelia.keeplive.config.ForegroundNotificationClickListener;
import com.ellelia.keeplive.config.GlobalConfig;
import com.ellelia.keeplive.config.KeepLiveService;
import com.ellelia.keeplive.event.FunJobEvent;
import com.ellelia.keeplive.listener.NotificationListener;
import com.ellelia.keeplive.service.JobHandlerService;
import com.ellelia.keeplive.utils.AppUtil;
import com.ellelia.keeplive.utils.WakeLockUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FunKeepLiveModel extends UniModule implements FunJobEvent {

    /**
     * Mode label set by the KeepLiveService onWorking callback and returned by startKeep. It stays
     * empty if onWorking has not run when startKeep builds its reply.
     */
    String msg = "";
    /**
     * Wake interval in minutes used by task. It is static, so every module instance shares it.
     * openWakeLock resets it to 3 and clamps it to at least 1.
     */
    public static int wakeTime = 3;

    public PowerManager.WakeLock mWakeLock;
    public Handler wakeLockHandler = new Handler();
    /**
     * Repeating wake task. Each run checks the screen, takes and releases a wake lock while the
     * screen is off, then reposts itself, so one post keeps it running until removeCallbacks(task)
     * is called.
     */
    public Runnable task = new Runnable() {
        @Override

        public void run() {
            Log.d("fun-keeplive","-----------task------------");
            try {
                PowerManager powerManager = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);

                if (!powerManager.isScreenOn()) {
                    Log.d("fun-keeplive","屏幕熄灭即将唤醒");
                    // The 60 * 1000 value is the wake lock timeout in milliseconds, one minute,
                    // passed to WakeLockUtil.
                    mWakeLock = WakeLockUtil.acquireWakeLock(mUniSDKInstance.getContext(), 60 * 1000);
                    WakeLockUtil.release(mWakeLock);
                }

                // Reschedules using the current wakeTime in minutes. For example, wakeTime 3 gives
                // 3 * 60 * 1000 = 180000 ms. A changed wakeTime takes effect from the next run.
                wakeLockHandler.postDelayed(this, wakeTime * 60 * 1000);
            } catch (Exception e) {
                Log.e("fun-keeplive", "Exception: "+e.getLocalizedMessage());
            }
        }

    };


    /**
     * Called through GlobalConfig.doCall, which startKeep sets to this module. It forwards the job
     * tick to JS as the global event "doKeepJobEvent" and does nothing when no instance is
     * attached.
     */
    @Override
    public void doKeepJobEvent() {

        if(mUniSDKInstance != null) mUniSDKInstance.fireGlobalEventCallback("doKeepJobEvent", null);

        Log.i("fun-keeplive", "call fireGlobalEventCallback .. doKeepJobEvent");
    }

    /**
     * Builds the foreground notification and starts KeepLive in the requested mode. Only modes 0
     * and 1 start anything; any other mode returns without starting a service.
     */
    private void initKeepLive(String title, String text, int mode, Boolean isShow) {
        final Activity activity = (Activity) mUniSDKInstance.getContext();
        String packageName = activity.getPackageName();

        // An empty title or text falls back in order: manifest meta-data, then, for the title
        // only, the app name, then the fixed Chinese default. A missing meta-data bundle or key is
        // swallowed by the catch and leaves the value empty.
        if (title == null || title.length() == 0) {
            try {
                ApplicationInfo info =
                        activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                                PackageManager.GET_META_DATA);
                title = info.metaData.getString("fun_notif_title");
            } catch (Exception e) {
            }
        }

        if (text == null || text.length() == 0) {
            try {
                ApplicationInfo info =
                        activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                                PackageManager.GET_META_DATA);
                text = info.metaData.getString("fun_notif_text");
            } catch (Exception e) {
            }
        }

        if (title == null || title.length() == 0) {
            title = AppUtil.getAppName(mUniSDKInstance.getContext());
        }


        // This is the last fallback, so the notification is never built with an empty title or
        // text.
        title = (title == null || title.length() == 0) ? "保活服务" : title;
        text = (text == null || text.length() == 0) ? "正在后台运行..." : text;
        ForegroundNotification foregroundNotification = new ForegroundNotification(title, text,
                activity.getResources().getIdentifier("icon", "drawable", packageName),
                new ForegroundNotificationClickListener() {
                    @Override
                    public void onNotificationClick(Context context, Intent intent) {
                        Log.e("fun-keeplive", "点击了通知栏");
                        // Tapping the notification relaunches the app's launcher activity.
                        // NEW_TASK lets it start from a notification context outside the current
                        // task.
                        Intent launcherIntent =
                                activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(launcherIntent);
                    }
                }).setIsShow(isShow);

        if (mode == 0) {
            // KeepLive is started on the Application context, so the service does not depend on
            // this Activity staying alive.
            KeepLive.startWork(WXEnvironment.getApplication(),
                    KeepLive.RunMode.ENERGY, foregroundNotification, new KeepLiveService() {
                /**
                 * 运行中
                 */
                @Override
                public void onWorking() {
                    msg = "保活服务【省电模式】";
                    Log.e("fun-keeplive", "onWorking");
                }

                /**
                 * 服务停止
                 */
                @Override
                public void onStop() {
                    Log.e("fun-keeplive", "onStop");
                    // When the service stops, the screen-wake loop is cancelled and any held wake
                    // lock is released, so the two do not outlive keep-alive.
                    wakeLockHandler.removeCallbacks(task);
                    WakeLockUtil.release(mWakeLock);
                }
            });
        }

        if (mode == 1) {
            KeepLive.startWork(WXEnvironment.getApplication(),
                    KeepLive.RunMode.ROGUE, foregroundNotification, new KeepLiveService() {
                /**
                 * 运行中
                 */
                @Override
                public void onWorking() {
                    msg = "保活服务【流氓模式】";
                    Log.e("fun-keeplive", "onWorking");
                }

                /**
                 * 服务停止
                 */
                @Override
                public void onStop() {
                    Log.e("fun-keeplive", "onStop");
                    wakeLockHandler.removeCallbacks(task);
                    WakeLockUtil.release(mWakeLock);
                }
            });
        }
    }

    /**
     * 开启保活服务
     *
     * @param object
     *   "title" 保活标题
     *   "text" 描述或者文本
     *   "isShow" 是否显示保活通知
     *   "mode" 模式 0 省电模式  1流氓模式
     *   "jobTime" 任务间隔（秒）
     * @param callback
     */
    @UniJSMethod
    public void startKeep(JSONObject object, UniJSCallback callback) {

        Log.i("fun-keeplive", "startKeep");
        // All plugin entry points need an Activity context. The callback receives code 1 when the
        // module is not attached to one.
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            JSONObject map = new JSONObject();
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
            callback.invoke(map);
            return;
        }

        String title = null, text = null;
        Boolean isShow = true;

        if (object.containsKey("title")) {
            // Values are converted with toString(), so non-string JSON values are accepted as
            // text.
            title = object.get("title").toString();
        }
        if (object.containsKey("text")) {
            text = object.get("text").toString();
        }

        if (object.containsKey("isShow")) {
           isShow = (Boolean) object.get("isShow");
        }

        // "mode" is required and must be a JSON integer. A missing key or a value of another type
        // throws here, outside the try below, and the callback is not invoked.
        int mode = (Integer) object.get("mode");
        // Registers this module to receive doKeepJobEvent. stopKeep clears it.
        GlobalConfig.doCall = this;

        if(object.containsKey("jobTime") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // jobTime is given in seconds and stored in milliseconds. For example, 30 becomes
            // 30000. It is applied only on API 21 and above.
            JobHandlerService.JOB_TIME = ((Integer) object.get("jobTime")).intValue() * 1000;
        }

        // Result codes are 0 on start and -1 on an exception. Both return the current msg, which
        // may still be empty.
        try {
            initKeepLive(title, text, mode, isShow);

            JSONObject map = new JSONObject();
            map.put("code", 0);
            map.put("msg", msg);
            callback.invoke(map);
        }catch (Exception e){
            JSONObject map = new JSONObject();
            map.put("code", -1);
            map.put("msg", msg);
            callback.invoke(map);
        }
    }


    @UniJSMethod(uiThread = true)
    public void stopKeep(UniJSCallback callback) {
        Log.i("fun-keeplive", "stopKeep");
        // The event target is cleared before the instance check, so JS events stop even when the
        // callback reports code 1.
        GlobalConfig.doCall = null;
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            JSONObject map = new JSONObject();
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
            callback.invoke(map);
            return;
        }
        KeepLive.stopWork(WXEnvironment.getApplication());
        // Clearing the stored notification means a later startKeep must supply a fresh one.
        KeepLive.sForegroundNotification = null;
        JSONObject map = new JSONObject();
        map.put("code", 0);
        map.put("msg", "关闭保活服务");
        callback.invoke(map);
    }

    /**
     * 开启定时唤醒屏幕
     *
     * @param object "time" 唤醒间隔（分钟），最小为 1
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void openWakeLock(JSONObject object, UniJSCallback callback) {
        Log.i("fun-keeplive", "openWakeLock");

        // Resetting to 3 first means an omitted "time" does not reuse the interval from an earlier
        // call.
        wakeTime = 3;

        if(object.containsKey("time")){
            wakeTime = object.getIntValue("time");
        }
        // A "time" of 0, a negative value or a non-numeric value is clamped to 1 minute.
        if(wakeTime < 1) wakeTime = 1;

        //循环定时点亮屏幕
        wakeLockHandler.removeCallbacks(task);
        wakeLockHandler.postDelayed(task, 60 * 1000);

        // The first run fires after one minute no matter what wakeTime is. Calling this again
        // restarts the one loop instead of starting a second.
        JSONObject map = new JSONObject();
        map.put("code", 0);
        map.put("time", wakeTime);
        map.put("msg", "开启屏幕唤醒成功");
        callback.invoke(map);
    }

    @UniJSMethod(uiThread = true)
    public void colseWakeLock(UniJSCallback callback) {
        Log.i("fun-keeplive", "colseWakeLock");
        // Removing the callbacks first prevents a pending run from taking a new wake lock after
        // the release below.
        wakeLockHandler.removeCallbacks(task);
        JSONObject map = new JSONObject();
        map.put("code", 0);
        map.put("msg", "关闭屏幕唤醒成功");
        WakeLockUtil.release(mWakeLock);
        callback.invoke(map);
    }

    /**
     * 打开系统设置页
     *
     */
    @UniJSMethod(uiThread = true)
    public void openSystemSetting(UniJSCallback callback) {
        Log.i("fun-keeplive", "openSystemSetting");

        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);

        Intent intent = new Intent(Settings.ACTION_SETTINGS);

        // The intent is only started when some activity resolves it. Otherwise code 3 is returned
        // instead of throwing ActivityNotFoundException.
        if (mUniSDKInstance.getContext().getPackageManager().resolveActivity(intent, 0) != null) {
            mUniSDKInstance.getContext().startActivity(intent);
            map.put("code", 0);
            map.put("msg", "ok");
        } else {
            map.put("msg", "未找到系统设置页");
            map.put("code", 3);
        } 

       if (callback != null) {
            callback.invoke(map);
       }
    }
    
    /**
     * Opens this app's details page. The reply key is spelled "falg", and callers read that
     * spelling.
     */
    @UniJSMethod(uiThread = true)
    public void openSetting(UniJSCallback callback) {
        Log.i("fun-keeplive", "gotoWhiteList");
        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);

        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("falg", false);
            map.put("msg", "mUniSDKInstance error");

        } else {
            map.put("code", 0);
            map.put("falg", goIntentSetting());
            map.put("msg", "ok");
        }
        if (callback != null) {
            callback.invoke(map);
        }
    }

    /**
     * 打开白名单设置
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void gotoWhiteList(UniJSCallback callback) {
        Log.i("fun-keeplive", "gotoWhiteList");
            if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            JSONObject map = new JSONObject();
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
            callback.invoke(map);
            return;
        }

        // The label string is passed through unchanged, including its surrounding spaces.
        KeepLive.gotoWhiteListActivity((Activity) mUniSDKInstance.getContext(), " 推送服务 ");
        JSONObject map = new JSONObject();
        map.put("code", 0);
        map.put("msg", "ok");
        callback.invoke(map);
    }


    /**
     * 检查后台运行优化
     * 回调中 flag 为 true 代表已经忽略电池优化，false 表示没有忽略
     */
    @UniJSMethod(uiThread = true)
    public void isIgnoringBatteryOptimizations(UniJSCallback callback) {
        Log.i("fun-keeplive", "应用是否添加在白名单");
        JSONObject map = new JSONObject();
        map.put("sdk_int", Build.VERSION.SDK_INT);

        if (null == mUniSDKInstance || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("flag", false);
            map.put("msg", "mUniSDKInstance error");
            callback.invoke(map);
            return;
        }

        boolean isIgnoring = false;
        // API 23 is the first level with battery optimization exemptions. Lower levels report code
        // 2 with flag false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
            // A null PowerManager leaves isIgnoring false and still reports code 0.
            if (powerManager != null) {
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext().getPackageName());
            }

            map.put("code", 0);
            map.put("flag", isIgnoring);
            map.put("msg", "ok");
            callback.invoke(map);

            Log.d("fun-keeplive", "应用是否添加在白名单" + isIgnoring);
            return;
        }

        //低于6.0不支持，flag 为 false
        map.put("code", 2);
        map.put("flag", isIgnoring);
        map.put("msg", "sdk 不支持");
        callback.invoke(map);
    }

    /**
     * 申请加入电池优化白名单
     */
    @UniJSMethod(uiThread = true)
    public void requestIgnoreBatteryOptimizations(UniJSCallback callback) {
        Log.i("fun-keeplive", "申请电池优化");
        JSONObject map = new JSONObject();
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);

        if (null == mUniSDKInstance || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("flag", false);
            map.put("msg", "mUniSDKInstance error");
            callback.invoke(map);
            return;
        }

        boolean isIgnoring = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext().getPackageName());
            }

            // If the app is not yet exempt, the system exemption request dialog opens for this
            // package. If it is already exempt, only the general optimization list opens. Code 2 is
            // returned when no activity handles the page.
            if (!isIgnoring) {

                Intent requestIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                requestIntent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                try {
                    mUniSDKInstance.getContext().startActivity(requestIntent);
                } catch (ActivityNotFoundException e) {
                    map.put("code", 2);
                    map.put("flag", isIgnoring);
                    map.put("msg", "系统电池优化页面未找到");
                    callback.invoke(map);
                    return;
                }

                map.put("code", 0);
                map.put("flag", isIgnoring);
                map.put("msg", "ok");
                callback.invoke(map);
            } else {

                //应用已经加入白名单
                Intent settingsIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PackageManager packageManager = mUniSDKInstance.getContext().getPackageManager();

                //检测设置页面是否存在
                if (packageManager.resolveActivity(settingsIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    mUniSDKInstance.getContext().startActivity(settingsIntent);

                    map.put("code", 0);
                    map.put("flag", isIgnoring);
                    map.put("msg", "ok");
                    callback.invoke(map);
                } else {
                    map.put("code", 2);
                    map.put("flag", isIgnoring);
                    map.put("msg", "系统电池优化页面未找到");
                    callback.invoke(map);

                }
            }
            return;
        }

        //低于6.0不支持，flag 为 false

        map.put("code", 2);
        map.put("flag", isIgnoring);
        map.put("msg", "sdk 不支持");
        callback.invoke(map);

    }

    

    @UniJSMethod
    public void setPowerKeeper(UniJSCallback callback) {
        Log.i("fun-keeplive", "SetPowerKeeper");
        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);


        if(mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)){
            // AppUtil owns the callback on this path and is responsible for invoking it. The map
            // built above is used only on the error path.
            AppUtil.SetPowerkeeper(mUniSDKInstance.getContext().getPackageName(), mUniSDKInstance.getContext(), callback);
        }else {
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
            callback.invoke(map);

        }
    }
    
    @UniJSMethod(uiThread = true)
    public void openPowerUsageSummary(UniJSCallback callback) {
        Log.i("fun-keeplive", "SetPowerKeeper");

        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);

        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);

        // Mirrors openSystemSetting: code 3 when no battery usage page resolves.
        if (mUniSDKInstance.getContext().getPackageManager().resolveActivity(intent, 0) != null) {
            mUniSDKInstance.getContext().startActivity(intent);
            map.put("code", 0);
            map.put("msg", "ok");
        } else {
            map.put("msg", "未找到电池管理页");
            map.put("code", 3);
        }
        
       if (callback != null) {
            callback.invoke(map);
       }
    }




    @UniJSMethod(uiThread = true)
    public void startToAutoStartSetting(UniJSCallback callback) {
        Log.i("fun-keeplive", "startToAutoStartSetting");
        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);

        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
        } else {
            AppUtil.startToAutoStartSetting((Activity) mUniSDKInstance.getContext());
            map.put("code", 0);
            map.put("msg", "ok");
        }
        if (callback != null) {
            callback.invoke(map);
        }
    }

    /**
     * 是否开启自动启动
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void isAutoStart(UniJSCallback callback) {
        Log.i("fun-keeplive", "isAutoStart");
        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);

        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("flag", false);
            map.put("flag_int", -1);
            map.put("msg", "mUniSDKInstance error");
        } else {
            // The flag is true only when isAllowAutoStart returns 0. flag_int keeps the raw state,
            // where -1 means non-Xiaomi or lookup failure. No "code" key is set on success.
            int flag = isAllowAutoStart(mUniSDKInstance.getContext(), mUniSDKInstance.getContext().getPackageName());
            map.put("flag", flag == 0);
            map.put("flag_int", flag);
        }
        if (callback != null) {
            callback.invoke(map);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getVersion(UniJSCallback callback) {
        Log.i("fun-keeplive", "getSdkInt");
        if (callback != null) {
            JSONObject map = new JSONObject();
            map.put("sdk_int", Build.VERSION.SDK_INT);
            map.put("versionCode", getAppVersionCode());
            map.put("versionName", getAppVersionName());
            map.put("brand", Build.BRAND);
            map.put("manufacturer", Build.MANUFACTURER);
            callback.invoke(map);
        }
    }

    @UniJSMethod(uiThread = true)
    public void isAlertWindow(UniJSCallback callback) {
        Log.i("fun-keeplive", "isAlertWindow");
        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);

        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("flag", false);
            map.put("msg", "mUniSDKInstance error");
        } else {
            boolean flag = true;
            // Below API 23, overlay permission is granted at install time, so the flag defaults to
            // true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = Settings.canDrawOverlays(mUniSDKInstance.getContext());
            }
            map.put("code", 0);
            map.put("flag", flag);
            map.put("msg", "ok");
        }
        if (callback != null) {
            callback.invoke(map);
        }
    }

    @UniJSMethod(uiThread = true)
    public void requestAlertWindow(UniJSCallback callback) {
        Log.i("fun-keeplive", "requestAlertWindow");
        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);

        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
            callback.invoke(map);
            return;
        }

        // On API 23 and above, overlay access is granted on the system page. The runtime request
        // is also tried on API 23 to 25 when overlays are already allowed. The callback always
        // reports code 0 and does not wait for the user's choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.i("fun-keeplive", "SYSTEM_ALERT_WINDOW：： " +
                        ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                                Manifest.permission.SYSTEM_ALERT_WINDOW));
            }

            Log.i("fun-keeplive", "canDrawOverlays：： " + Settings.canDrawOverlays(mUniSDKInstance.getContext()));
            //没有悬浮窗权限时打开授权页面
            if (!Settings.canDrawOverlays(mUniSDKInstance.getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent,0);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                int result = ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.SYSTEM_ALERT_WINDOW);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW}, 101);
                }
            }
        }

        map.put("code", 0);
        map.put("msg", "ok");
        callback.invoke(map);
    }


    /**
     * 检查通知权限状态
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void isNotificationEnabled(UniJSCallback callback) {
        Log.i("fun-keeplive", "isNotificationEnabled");

        // The context is read without a null check, unlike most entry points. This call needs
        // mUniSDKInstance to be set.
        boolean isEnabled = NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled();

        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("code", 0);
        map.put("msg", "");
        map.put("flag", isEnabled);
        Log.i("fun-keeplive", "isNotificationEnabled:: "+isEnabled);
        if (callback != null) {
            callback.invoke(map);
        }
    }


    @UniJSMethod(uiThread = true)
    public void openNotifySetting(UniJSCallback callback) {
        Log.i("fun-keeplive", "openNotifySetting");


        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            JSONObject map = new JSONObject();
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
            if (callback != null) {
                callback.invoke(map);
            }
            return;
        }
        JSONObject map = new JSONObject();
        map.put("code", 0);
        map.put("msg", "");
        try{
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

            try {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, mUniSDKInstance.getContext().getPackageName());
                // EXTRA_CHANNEL_ID receives the app uid as an int extra here.
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, mUniSDKInstance.getContext().getApplicationInfo().uid);

                mUniSDKInstance.getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();

                //失败时改用旧版本的参数
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.putExtra("app_package", mUniSDKInstance.getContext().getPackageName());
                    intent.putExtra("app_uid", mUniSDKInstance.getContext().getApplicationInfo().uid);

                    mUniSDKInstance.getContext().startActivity(intent);

                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) { //4.4
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));

                    mUniSDKInstance.getContext().startActivity(intent);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            map.put("code", 3);
            map.put("msg", e.getLocalizedMessage());
        }

        if (callback != null) {
            callback.invoke(map);
        }
    }


    @UniJSMethod(uiThread = true)
    public void enabledNotificationListeners(UniJSCallback callback) {
        Log.i("fun-keeplive", "openNotifySetting");

        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);

        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("flag", false);
            map.put("msg", "mUniSDKInstance error");
            if (callback != null) {
                callback.invoke(map);
            }
            return;
        }

        // The secure setting holds the enabled listener components as one string. The check is a
        // substring match on the package name, and a null value means no listener is enabled.
        String enabledListeners = Settings.Secure.getString(mUniSDKInstance.getContext().getContentResolver(),
                "enabled_notification_listeners");

        map.put("code", 0);
        map.put("msg", "");

        if (null != enabledListeners) {
            map.put("flag",  enabledListeners.contains(mUniSDKInstance.getContext().getPackageName()));
            Log.i("fun-keeplive", "openNotifySetting ：： "+ enabledListeners.contains(mUniSDKInstance.getContext().getPackageName()));
        }else {
            map.put("flag",  false);
        }


        if (callback != null) {
            callback.invoke(map);
        }
    }


    @UniJSMethod(uiThread = true)
    public void openNotifyListenerSetting (final UniJSCallback callback) {
        Log.i("fun-keeplive", "openNotifyListenerSetting");

        JSONObject map = new JSONObject();

        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
            if (callback != null) {
                callback.invoke(map);
            }
            return;
        }

        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mUniSDKInstance.getContext().startActivity(intent);

            map.put("code", 0);
            map.put("msg", "");
        } catch (ActivityNotFoundException e) {
            //找不到时直接打开系统设置中的通知使用权页面
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ComponentName cn = new ComponentName("com.android.settings",
                        "com.android.settings.Settings$NotificationAccessSettingsActivity");

                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                mUniSDKInstance.getContext().startActivity(intent);

                map.put("code", 0);
                map.put("msg", "");
            } catch (Exception notifyException) {
                notifyException.printStackTrace();

                map.put("code", 3);
                map.put("msg", notifyException.getLocalizedMessage());
            }
        }
        if (callback != null) {
            callback.invoke(map);
        }


    }

    /**
     * 开始监听通知
     *
     * @param object "packageNameList" 要监听的包名数组（JSON 字符串）
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void startNotifyListener(JSONObject object, UniJSCallback callback) {
        Log.i("fun-keeplive", "startNotifyListener");

        JSONObject map = new JSONObject();
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
            if (callback != null) {
                callback.invoke(map);
            }
            return;
        }
        List<String> pkgList = new ArrayList<String>();

        // "packageNameList" must be a JSON array encoded as a string. A parse failure replies with
        // code 500 and does not touch the listener. A missing key sends an empty list to the
        // service.
        if(object.containsKey("packageNameList")){
            String packageNameList = object.getString("packageNameList");
            try {
                JSONArray arr = JSONArray.parseArray(packageNameList);
                for (int i = 0; i < arr.size(); i++) {
                    pkgList.add(arr.getString(i));
                }
            }catch (Exception e){
                e.printStackTrace();
                map.put("code", 500);
                map.put("msg", "packageNameList参数有误");
                Log.i("fun-keeplive", "packageNameList XXXXX 参数有误: "+object.getString("packageNameList"));
                if (callback != null) {
                    callback.invoke(map);
                }
                return;
            }

        }


        //先禁用再启用组件，让系统重新绑定监听服务
        mUniSDKInstance.getContext().getPackageManager().setComponentEnabledSetting(new ComponentName(mUniSDKInstance.getContext(),
                NotificationListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // Toggling disabled and then enabled makes the system rebind NotificationListener.
        // DONT_KILL_APP keeps the process alive across the change.
        mUniSDKInstance.getContext().getPackageManager().setComponentEnabledSetting(new ComponentName(mUniSDKInstance.getContext(),
                NotificationListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // The service receives the instance id and the package list re-serialized as a JSON
        // string.
        Intent listenerIntent = new Intent(mUniSDKInstance.getContext(), NotificationListener.class);
        listenerIntent.putExtra("instant_id", mUniSDKInstance.getInstanceId());
        listenerIntent.putExtra("packageNameList",JSONObject.toJSONString(pkgList));

        mUniSDKInstance.getContext().startService(listenerIntent);

        map.put("code", 0);
        map.put("msg", "ok");

        if (callback != null) {
            callback.invoke(map);
        }
    }

    /**
     * 停止监听
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void stopNotifyListener(UniJSCallback callback) {
        Log.i("fun-keeplive", "stopNotifyListener");
        JSONObject map = new JSONObject();

        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
            if (callback != null) {
                callback.invoke(map);
            }
            return;
        }

        try {
            // Only disabling the component unbinds the listener. This does not stop a service
            // started with startService.
            mUniSDKInstance.getContext().getPackageManager().setComponentEnabledSetting(new ComponentName(mUniSDKInstance.getContext(),
                    NotificationListener.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            Log.i("fun-keeplive", "stopNotifyListener----ok");
            map.put("code", 0);
            map.put("msg", "ok");
        } catch (Exception e) {
            map.put("code", 3);
            map.put("msg", e.getLocalizedMessage());
        }

        if (callback != null) {
            callback.invoke(map);
        }
    }

    /**
     * 清除通知
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void clearNotify(UniJSCallback callback) {
        Log.i("fun-keeplive", "clearNotify");
        JSONObject map = new JSONObject();

        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            map.put("code", 1);
            map.put("msg", "mUniSDKInstance error");
            if (callback != null) {
                callback.invoke(map);
            }
            return;
        }

        Intent intent = new Intent();
        // The broadcast is implicit and carries only this action string, so any registered
        // receiver for it gets it.
        intent.setAction("_ACTION_NOTIFY_CLEAR");
        mUniSDKInstance.getContext().sendBroadcast(intent);

        map.put("code", 0);
        map.put("msg", "");

        if (callback != null) {
            callback.invoke(map);
        }
    }

    /**
     * Returns false when the app details page cannot be started instead of letting the exception
     * reach the caller.
     */
    private boolean goIntentSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", mUniSDKInstance.getContext().getPackageName(), null);
        intent.setData(uri);
        try {
            mUniSDKInstance.getContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Needs a context that can host a dialog. OK forwards to AppUtil.gotoNotificationManager.
     */
    private void showOpenManagerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mUniSDKInstance.getContext());
        builder.setMessage("前往通知管理界面打开此应用的权限？");
        builder.setTitle("Tips");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtil.gotoNotificationManager(mUniSDKInstance.getContext());
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Cached on first successful lookup. An empty name or a 0 code is retried on each call.
     */
    String versionName = "";
    int versionCode = 0;

    /**
     * 获取版本号名称
     *
     * @return
     */
    private String getAppVersionName() {
        if (null == versionName || "".equals(versionName)) {
            try {
                versionName = mUniSDKInstance.getContext().getPackageManager().getPackageInfo(mUniSDKInstance.getContext().getPackageName(), 0).versionName;

                if (TextUtils.isEmpty(versionName)) return "";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    /**
     * 获取版本号
     *
     * @return
     */
    private int getAppVersionCode() {
        if (0 == versionCode) {
            try {
                versionCode = mUniSDKInstance.getContext().getPackageManager().getPackageInfo(mUniSDKInstance.getContext().getPackageName(), 0).versionCode;

                if (0 == versionCode) {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }


    /**
     * 判断是否打开了自动启动（仅小米）
     * @return 0 ：允许自启动，其他值为 MIUI 返回的状态，-1 ：非小米设备或获取失败
     */
    public static int isAllowAutoStart(Context context, String appPackageName) {


        int autoState = -1;
        try {

            if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")){
                Class<?> miuiAppOpsUtilsClass =  Class.forName("android.miui.AppOpsUtils");
                Method getApplicationAutoStartMethod =
                    miuiAppOpsUtilsClass.getMethod("getApplicationAutoStart", Context.class, String.class);
                autoState = (int) getApplicationAutoStartMethod.invoke(null, context, appPackageName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return autoState;
    }


}
