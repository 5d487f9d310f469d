package com.ellelia.keeplive.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AppUtil {

    /** Each maker's auto-start management page, by Build.MANUFACTURER in lower case. */
    private static final Map<String, ComponentName> AUTO_START_PAGES = new HashMap<>();

    static {
        AUTO_START_PAGES.put("xiaomi", new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        AUTO_START_PAGES.put("huawei", new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        AUTO_START_PAGES.put("oppo", new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        AUTO_START_PAGES.put("vivo", new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        AUTO_START_PAGES.put("meizu", new ComponentName("com.meizu.safe",
                "com.meizu.safe.permission.SmartBGActivity"));
    }

    private AppUtil() {
    }

    /** The app's label, or null when the app has none. */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.labelRes == 0 && info.nonLocalizedLabel == null) {
            return null;
        }
        return info.loadLabel(context.getPackageManager()).toString();
    }

    /** Opens MIUI's per-app background setting for packageName and answers the callback. */
    public static void SetPowerkeeper(String packageName, Context context, UniJSCallback callback) {
        JSONObject map = new JSONObject();
        map.put("brand", Build.BRAND);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("manufacturer", Build.MANUFACTURER);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        intent.putExtra("package_name", packageName);
        intent.putExtra("package_label", getAppName(context));
        try {
            context.startActivity(intent);
            map.put("code", 0);
            map.put("msg", "ok");
        } catch (Exception e) {
            map.put("code", 3);
            map.put("msg", "未找到省电策略页面: " + e.getLocalizedMessage());
        }
        callback.invoke(map);
    }

    /**
     * Opens the maker's auto-start page where one is known for Build.MANUFACTURER, else, or when
     * it cannot be started, the app's details page.
     */
    public static void startToAutoStartSetting(Activity activity) {
        ComponentName page = AUTO_START_PAGES.get(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        if (page != null) {
            try {
                activity.startActivity(new Intent().setComponent(page));
                return;
            } catch (Exception e) {
                Log.e("fun-keeplive", "auto-start page not started: " + e.getLocalizedMessage());
            }
        }
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /** Opens this app's notification settings page. */
    public static void gotoNotificationManager(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
