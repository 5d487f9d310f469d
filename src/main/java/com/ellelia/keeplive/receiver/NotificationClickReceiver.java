package com.ellelia.keeplive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ellelia.keeplive.KeepLive;
import com.ellelia.keeplive.config.ForegroundNotification;

/** Receives a tap on the keep-alive notification and hands it to the notification's click listener. */
public final class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ForegroundNotification foregroundNotification = KeepLive.sForegroundNotification;
        if (foregroundNotification != null && foregroundNotification.getForegroundNotificationClickListener() != null) {
            foregroundNotification.getForegroundNotificationClickListener().onNotificationClick(context, intent);
        }
    }
}
