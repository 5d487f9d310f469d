package com.ellelia.keeplive.config;

import android.content.Context;
import android.content.Intent;

/** Called when the keep-alive notification is tapped. */
public interface ForegroundNotificationClickListener {
    void onNotificationClick(Context context, Intent intent);
}
