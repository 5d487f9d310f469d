package com.ellelia.keeplive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ellelia.keeplive.config.ForegroundNotification;
import com.ellelia.keeplive.config.KeepLiveService;
import com.ellelia.keeplive.service.JobHandlerService;
import com.ellelia.keeplive.service.LocalService;
import com.ellelia.keeplive.service.RemoteService;
import com.ellelia.keeplive.utils.AppUtil;

/** Starts and stops keep-alive: the foreground service, the guard service and the periodic job. */
public final class KeepLive {

    public enum RunMode {
        /** 省电模式: the keep-alive service and the periodic job. */
        ENERGY,
        /** 流氓模式: as ENERGY, plus a guard service in its own process. */
        ROGUE
    }

    public static ForegroundNotification sForegroundNotification;
    public static KeepLiveService sKeepLiveService;
    public static RunMode sRunMode;

    private KeepLive() {
    }

    public static void startWork(Application application, RunMode runMode,
                                 ForegroundNotification foregroundNotification, KeepLiveService keepLiveService) {
        sRunMode = runMode;
        sForegroundNotification = foregroundNotification;
        sKeepLiveService = keepLiveService;
        application.startService(new Intent(application, LocalService.class));
        JobHandlerService.schedule(application);
    }

    public static void stopWork(Application application) {
        ((JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JobHandlerService.JOB_ID);
        application.stopService(new Intent(application, LocalService.class));
        if (sRunMode == RunMode.ROGUE) {
            // The guard lives in another process: it is asked to let go of the keep-alive service
            // and stop itself, so that neither starts the other again.
            application.startService(new Intent(application, RemoteService.class).setAction(RemoteService.ACTION_STOP));
        }
        if (sKeepLiveService != null) {
            sKeepLiveService.onStop();
        }
        sKeepLiveService = null;
        sRunMode = null;
    }

    /**
     * Asks the user to whitelist the app so that the named service keeps running; the confirm
     * button leads to the maker's auto-start page.
     */
    public static void gotoWhiteListActivity(final Activity activity, String serviceName) {
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        new AlertDialog.Builder(activity)
                .setTitle("加入白名单")
                .setMessage("为了保证" + serviceName + "正常运行，请在接下来的页面中允许「" + appName + "」自启动并加入白名单。")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtil.startToAutoStartSetting(activity);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
