package com.ellelia.keeplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.PowerManager;

import com.ellelia.keeplive.service.JobHandlerService;
import com.ellelia.keeplive.service.LocalService;
import com.ellelia.keeplive.service.RemoteService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class KeepAliveTest extends ModuleTestBase {

    /** Runs the next service the app started, as Android would. */
    private <T extends android.app.Service> T runStartedService(Class<T> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    private List<JobInfo> pendingJobs() {
        return app.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    @Test
    public void powerSavingModeRunsInForegroundWithNotificationAndSchedulesJob() {
        module.startKeep(args("{title:'同步', text:'正在同步', mode:0, jobTime:45}"), callback);

        assertEquals(0, reply().getIntValue("code"));
        LocalService service = runStartedService(LocalService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("同步", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在同步", notification.extras.getString(Notification.EXTRA_TEXT));
        int icon = app.getResources().getIdentifier("icon", "drawable", app.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
        assertEquals("保活服务【省电模式】", module.msg);
        assertEquals(45000, pendingJobs().get(0).getMinLatencyMillis());
        assertNull("no guard in power-saving mode", shadowOf(app).getNextStartedService());
    }

    @Test
    public void hiddenNotificationRunsWithoutForeground() {
        module.startKeep(args("{isShow:false, mode:0}"), callback);

        LocalService service = runStartedService(LocalService.class);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("保活服务【省电模式】", module.msg);
    }

    @Test
    public void rogueModeGuardsEachOtherFromItsOwnProcess() throws Exception {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        module.startKeep(args("{mode:1}"), callback);
        runStartedService(LocalService.class);
        assertEquals("保活服务【流氓模式】", module.msg);

        Intent guard = shadowOf(app).getNextStartedService();
        ComponentName guardName = guard.getComponent();
        assertEquals(RemoteService.class.getName(), guardName.getClassName());
        assertEquals(app.getPackageName() + ":remote", app.getPackageManager().getServiceInfo(guardName, 0).processName);
        Robolectric.buildService(RemoteService.class, guard).create().startCommand(0, 1);
        shadowOf(app).clearStartedServices();

        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        assertEquals(2, connections.size());
        connections.get(0).onServiceDisconnected(guardName);
        assertEquals(RemoteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        connections.get(1).onServiceDisconnected(null);
        assertEquals(LocalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void emptyTitleAndTextFallBackToMetaDataThenAppNameThenDefaults() {
        Bundle metaData = new Bundle();
        metaData.putString("fun_notif_title", "元标题");
        metaData.putString("fun_notif_text", "元文本");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        module.startKeep(args("{title:'', mode:0}"), callback);
        assertEquals("元标题", KeepLive.sForegroundNotification.getTitle());
        assertEquals("元文本", KeepLive.sForegroundNotification.getDescription());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        module.startKeep(args("{mode:0}"), callback);
        assertEquals("保活服务", KeepLive.sForegroundNotification.getTitle());
        assertEquals("正在后台运行...", KeepLive.sForegroundNotification.getDescription());

        app.getApplicationInfo().nonLocalizedLabel = "示例应用";
        module.startKeep(args("{mode:0}"), callback);
        assertEquals("示例应用", KeepLive.sForegroundNotification.getTitle());
    }

    @Test
    public void eachJobRunFiresDoKeepJobEventUntilStopKeep() {
        module.startKeep(args("{mode:0, jobTime:20}"), callback);
        shadowOf(app).clearStartedServices();
        JobHandlerService job = Robolectric.buildService(JobHandlerService.class).create().get();

        job.onStartJob(null);
        assertEquals(1, instance.firedEvents.size());
        assertEquals("doKeepJobEvent", instance.firedEvents.get(0).getKey());
        assertEquals("keep-alive started again", LocalService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("next run scheduled", 20000, pendingJobs().get(0).getMinLatencyMillis());

        module.stopKeep(callback);
        assertTrue(pendingJobs().isEmpty());
        job.onStartJob(null);
        assertEquals(1, instance.firedEvents.size());
    }

    @Test
    public void tapOnNotificationStartsLauncherActivity() throws Exception {
        ComponentName launcher = new ComponentName(app.getPackageName(), "com.ellelia.keeplive.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        module.startKeep(args("{mode:0}"), callback);
        LocalService service = runStartedService(LocalService.class);

        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        ShadowLooper.idleMainLooper();

        assertEquals(launcher, nextStartedActivity().getComponent());
    }

    @Test
    public void stopKeepStopsServicesAndJobAndWakeLoop() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        module.startKeep(args("{mode:1}"), callback);
        module.openWakeLock(args("{time:1}"), callback);
        shadowOf(app).clearStartedServices();

        module.stopKeep(callback);

        assertEquals(0, reply().getIntValue("code"));
        assertEquals(LocalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(RemoteService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertTrue(pendingJobs().isEmpty());
        assertNull(KeepLive.sForegroundNotification);
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertNull("onStop cancelled the wake loop", ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void wakeLoopWakesScreenAfterOneMinuteThenEveryTimeMinutesUntilClosed() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        module.openWakeLock(args("{time:2}"), callback);
        assertEquals(2, reply().getIntValue("time"));

        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertFalse("released after taking", lock.isHeld());
        int flags = ReflectionHelpers.getField(lock, "mFlags");
        assertEquals(PowerManager.ACQUIRE_CAUSES_WAKEUP, flags & PowerManager.ACQUIRE_CAUSES_WAKEUP);
        ShadowPowerManager.clearWakeLocks();
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());

        module.colseWakeLock(callback);
        ShadowPowerManager.clearWakeLocks();
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        module.openWakeLock(args("{time:0}"), callback);
        assertEquals(1, reply().getIntValue("time"));
        module.colseWakeLock(callback);
    }
}
