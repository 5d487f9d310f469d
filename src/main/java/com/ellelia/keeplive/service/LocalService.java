package com.ellelia.keeplive.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ellelia.keeplive.KeepLive;
import com.ellelia.keeplive.config.ForegroundNotification;
import com.ellelia.keeplive.receiver.NotificationClickReceiver;

/**
 * The keep-alive service: runs in the foreground with KeepLive's notification (unless it is not to
 * be shown) and tells KeepLive's KeepLiveService that it works. In ROGUE mode it starts and binds
 * the guard service, and starts it again whenever that connection drops.
 */
public final class LocalService extends Service {
    public static final int NOTIFICATION_ID = 13691;
    private static final String CHANNEL_ID = "fun_keeplive";

    public static volatile boolean isRunning;

    private final RestartingConnection mGuard = new RestartingConnection(this, RemoteService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ForegroundNotification foregroundNotification = KeepLive.sForegroundNotification;
        if (foregroundNotification != null && foregroundNotification.isShow()) {
            startForeground(NOTIFICATION_ID, buildNotification(foregroundNotification));
        }
        if (KeepLive.sRunMode == KeepLive.RunMode.ROGUE && !mGuard.isBound()) {
            startService(new Intent(this, RemoteService.class));
            mGuard.bind();
        }
        if (KeepLive.sKeepLiveService != null) {
            KeepLive.sKeepLiveService.onWorking();
        }
        return START_STICKY;
    }

    private Notification buildNotification(ForegroundNotification foregroundNotification) {
        Intent click = new Intent(this, NotificationClickReceiver.class);
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, foregroundNotification.getTitle(),
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle(foregroundNotification.getTitle())
                .setContentText(foregroundNotification.getDescription())
                .setSmallIcon(foregroundNotification.getIconRes())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        mGuard.release();
        super.onDestroy();
    }
}
