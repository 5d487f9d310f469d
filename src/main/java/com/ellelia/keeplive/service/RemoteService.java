package com.ellelia.keeplive.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * The guard of ROGUE mode, in its own process (:remote): binds the keep-alive service and starts it
 * again whenever that connection drops. ACTION_STOP lets go of it and stops the guard.
 */
public final class RemoteService extends Service {
    public static final String ACTION_STOP = "com.ellelia.keeplive.action.STOP_GUARD";

    private boolean mBound;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("fun-keeplive", "keep-alive service lost, starting it again");
            startService(new Intent(RemoteService.this, LocalService.class));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            release();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!mBound) {
            mBound = bindService(new Intent(this, LocalService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        return START_STICKY;
    }

    private void release() {
        if (mBound) {
            mBound = false;
            unbindService(mConnection);
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
