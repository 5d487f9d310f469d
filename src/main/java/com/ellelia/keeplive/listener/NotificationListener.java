package com.ellelia.keeplive.listener;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXSDKManager;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each notification posted by a listed package (by every package when the list is empty) to
 * the page whose instance id it was started with, as the global event EVENT_NAME; clears the
 * notifications on ACTION_NOTIFY_CLEAR.
 */
public class NotificationListener extends NotificationListenerService {
    public static final String ACTION_NOTIFY_CLEAR = "_ACTION_NOTIFY_CLEAR";
    public static final String EVENT_NAME = "doNotifyEvent";

    private String instanceId;
    private List<String> packageNames = new ArrayList<String>();

    private final BroadcastReceiver clearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("fun-keeplive", "clear notifications");
            cancelAllNotifications();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_NOTIFY_CLEAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(clearReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(clearReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            instanceId = intent.getStringExtra("instant_id");
            packageNames = JSONArray.parseArray(intent.getStringExtra("packageNameList"), String.class);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (packageNames != null && !packageNames.isEmpty() && !packageNames.contains(sbn.getPackageName())) {
            return;
        }
        UniSDKInstance instance = WXSDKManager.getInstance().getSDKInstance(instanceId);
        if (instance == null) {
            return;
        }
        Bundle extras = sbn.getNotification().extras;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("packageName", sbn.getPackageName());
        params.put("title", String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, "")));
        params.put("text", String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, "")));
        instance.fireGlobalEventCallback(EVENT_NAME, params);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(clearReceiver);
        super.onDestroy();
    }
}
