package com.ellelia.keeplive.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * The link between the keep-alive service and its guard: binds the other service and starts it
 * again whenever that connection drops.
 */
final class RestartingConnection implements ServiceConnection {
    private final Context mContext;
    private final Class<? extends Service> mOther;
    private boolean mBound;

    RestartingConnection(Context context, Class<? extends Service> other) {
        mContext = context;
        mOther = other;
    }

    boolean isBound() {
        return mBound;
    }

    void bind() {
        if (!mBound) {
            mBound = mContext.bindService(new Intent(mContext, mOther), this, Context.BIND_AUTO_CREATE);
        }
    }

    void release() {
        if (mBound) {
            mBound = false;
            mContext.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i("fun-keeplive", mOther.getSimpleName() + " lost, starting it again");
        mContext.startService(new Intent(mContext, mOther));
    }
}
