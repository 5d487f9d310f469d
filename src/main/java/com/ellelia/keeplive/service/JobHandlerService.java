package com.ellelia.keeplive.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ellelia.keeplive.config.GlobalConfig;

/**
 * The periodic keep-alive job: each run tells GlobalConfig.doCall, starts the keep-alive service
 * again if it is not running, and schedules the next run JOB_TIME ms later.
 */
public final class JobHandlerService extends JobService {
    public static final int JOB_ID = 13690;
    /** Interval between runs, in milliseconds. */
    public static long JOB_TIME = 30 * 1000;

    public static void schedule(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, JobHandlerService.class))
                .setMinimumLatency(JOB_TIME)
                .setOverrideDeadline(JOB_TIME)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (GlobalConfig.doCall != null) {
            GlobalConfig.doCall.doKeepJobEvent();
        }
        if (!LocalService.isRunning) {
            startService(new Intent(this, LocalService.class));
        }
        schedule(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
