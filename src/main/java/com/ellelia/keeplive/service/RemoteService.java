package com.ellelia.keeplive.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The guard of ROGUE mode, in its own process (:remote): binds the keep-alive service and starts it
 * again whenever that connection drops. ACTION_STOP lets go of it and stops the guard.
 */
public final class RemoteService extends Service {
    public static final String ACTION_STOP = "com.ellelia.keeplive.action.STOP_GUARD";

    private final RestartingConnection mKeeper = new RestartingConnection(this, LocalService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            mKeeper.release();
            stopSelf();
            return START_NOT_STICKY;
        }
        mKeeper.bind();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mKeeper.release();
        super.onDestroy();
    }
}
