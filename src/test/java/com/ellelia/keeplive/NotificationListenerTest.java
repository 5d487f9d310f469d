/*
 * Drives startNotifyListener, stopNotifyListener and clearNotify, then checks the listener
 * component's enabled state, the service the module starts, and the doNotifyEvent events fired to
 * the page instance. runListener takes the service intent the module started and builds the
 * service from it with create and startCommand. post adds a notification to the listener's active
 * set and hands the last active entry to onNotificationPosted, as the system would on arrival.
 * Events are read from instance.firedEvents in firing order.
 */
package com.ellelia.keeplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ellelia.keeplive.listener.NotificationListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

public class NotificationListenerTest extends ModuleTestBase {

    /** Starts the listener the module asked for, as Android would. */
    private NotificationListener runListener() {
        // Pops the started service; if the module started none this is null and the next line
        // throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NotificationListener.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1.
        return Robolectric.buildService(NotificationListener.class, intent).create().startCommand(0, 1).get();
    }

    private void post(NotificationListener listener, String packageName, String title, String text) {
        Notification notification = new Notification.Builder(app, "c")
                .setContentTitle(title).setContentText(text).build();
        shadowOf(listener).addActiveNotification(packageName, 1, notification);
        listener.onNotificationPosted(listener.getActiveNotifications()[listener.getActiveNotifications().length - 1]);
    }

    private int listenerState() {
        // Stays COMPONENT_ENABLED_STATE_DEFAULT until the module changes the listener component's
        // setting.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NotificationListener.class));
    }

    @Test
    public void postedNotificationOfListedPackageReachesPage() {
        // packageNameList is a string holding a JSON array, not an array, here naming one package.
        module.startNotifyListener(args("{packageNameList:'[\"com.tencent.mm\"]'}"), callback);
        assertEquals(0, reply().getIntValue("code"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, listenerState());
        NotificationListener listener = runListener();

        post(listener, "com.tencent.mm", "张三", "你好");
        // This package is not in the list, so it must fire nothing and the count below stays 1.
        post(listener, "com.other.app", "广告", "别看");

        assertEquals(1, instance.firedEvents.size());
        assertEquals("doNotifyEvent", instance.firedEvents.get(0).getKey());
        Map<String, Object> params = instance.firedEvents.get(0).getValue();
        assertEquals("com.tencent.mm", params.get("packageName"));
        assertEquals("张三", params.get("title"));
        assertEquals("你好", params.get("text"));
    }

    @Test
    public void missingListListensToEveryPackage() {
        // With no packageNameList every package passes, so a notification from any package fires
        // an event.
        module.startNotifyListener(args("{}"), callback);
        NotificationListener listener = runListener();

        post(listener, "com.other.app", "t", "x");

        assertEquals(1, instance.firedEvents.size());
    }

    @Test
    public void badListAnswers500AndStartsNothing() {
        // A value that is not a JSON array is answered with code 500 before the component is
        // enabled or the service started.
        module.startNotifyListener(args("{packageNameList:'com.tencent.mm'}"), callback);

        assertEquals(500, reply().getIntValue("code"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, listenerState());
    }

    @Test
    public void stopDisablesListener() {
        module.startNotifyListener(args("{}"), callback);
        // Stopping after a start moves the component to DISABLED rather than back to DEFAULT.
        module.stopNotifyListener(callback);

        assertEquals(0, reply().getIntValue("code"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, listenerState());
    }

    @Test
    public void clearReachesRunningListenerAndClearsUntilDestroyed() {
        module.startNotifyListener(args("{}"), callback);
        ServiceController<NotificationListener> controller =
                Robolectric.buildService(NotificationListener.class, shadowOf(app).getNextStartedService()).create();
        NotificationListener listener = controller.get();
        post(listener, "com.other.app", "t", "x");

        module.clearNotify(callback);
        // Idling the main looper runs any work clearNotify queued there before the count is
        // checked.
        ShadowLooper.idleMainLooper();

        assertEquals(0, reply().getIntValue("code"));
        assertEquals(0, listener.getActiveNotifications().length);

        // After destroy, clearNotify no longer reaches this listener, so the notification posted
        // next stays active.
        controller.destroy();
        post(listener, "com.other.app", "t", "x");
        module.clearNotify(callback);
        ShadowLooper.idleMainLooper();
        assertEquals(1, listener.getActiveNotifications().length);
    }
}
