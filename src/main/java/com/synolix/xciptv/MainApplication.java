/*
 * Registers the hourly guide refresh with JobScheduler each time the process starts; scheduling
 * again under the same job ID replaces the earlier job instead of adding a second one.
 */
package com.synolix.xciptv;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import com.synolix.xciptv.Util.EPGJobService;

/**
 * Schedules the periodic guide refresh, EPGJobService, when the app starts.
 */
public class MainApplication extends Application {
    private static final int EPG_JOB_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // The period is 60 × 60 × 1000 ms, one hour, and the job needs a network connection of any
        // kind.
        scheduler.schedule(new JobInfo.Builder(EPG_JOB_ID, new ComponentName(this, EPGJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(60 * 60 * 1000L)
                .build());
    }
}
