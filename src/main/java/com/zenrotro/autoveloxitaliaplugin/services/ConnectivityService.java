/*
 * Runs the update check as a JobScheduler job. scheduleJob reads the "network" preference, cancels
 * all of the app's jobs and schedules job 1 with the matching network constraint and an optional
 * delay. onStartJob first checks background data; if it is allowed, UpdateTask runs
 * UpdateChecker.checkForUpdates off the main thread. A true result asks the scheduler to retry
 * with backoff; a false result finishes the job and schedules the next regular check through
 * BootReceiver.scheduleUpdateCheck. onStopJob cancels the task, which the checker polls through
 * shouldStop.
 */
package com.zenrotro.autoveloxitaliaplugin.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zenrotro.autoveloxitaliaplugin.receivers.BootReceiver;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConnectivityService extends JobService {

    private UpdateTask updateTask;

    public static void scheduleJob(Context context, long afterMillis) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string, with "2" as the default, the same as in
        // HelperService.
        int allowedNetworks = Integer.valueOf(defaultPrefs.getString("network", "2"));
        // updates disabled: nothing to schedule
        if (allowedNetworks == 0) {
            return;
        }
        int networkCondition;
        // Maps the preference to JobInfo network types: 1 becomes NETWORK_TYPE_UNMETERED, 2
        // becomes NETWORK_TYPE_ANY, and anything else becomes NETWORK_TYPE_NONE.
        switch (allowedNetworks) {
            case 1: {
                networkCondition = JobInfo.NETWORK_TYPE_UNMETERED;
                break;
            }
            case 2: {
                networkCondition = JobInfo.NETWORK_TYPE_ANY;
                break;
            }
            default: {
                // NETWORK_TYPE_NONE sets no network requirement, so the job may run without
                // connectivity.
                networkCondition = JobInfo.NETWORK_TYPE_NONE;
                break;
            }
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        // cancelAll removes every job this app has scheduled, not only job 1.
        jobScheduler.cancelAll();

        // Backoff starts at 30 s and grows exponentially. It applies when jobFinished or onStopJob
        // asks for a reschedule.
        JobInfo.Builder jobBuilder = new JobInfo.Builder(1, new ComponentName(context, ConnectivityService.class))
                .setBackoffCriteria(30 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setRequiredNetworkType(networkCondition);
        // A delay of 0 or less sets no latency, so the job can run as soon as the network
        // constraint holds; HelperService relies on this by passing 0.
        if (afterMillis > 0)
            jobBuilder.setMinimumLatency(afterMillis);
        jobScheduler.schedule(jobBuilder.build());
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        BackgroundDataChecker dataChecker = new BackgroundDataChecker(this);
        if (dataChecker.isBackgroundDataAllowed()) {
            updateTask = new UpdateTask(this, jobParameters);
            updateTask.execute();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // cancel(false) does not interrupt the thread; the checker sees isCancelled through
        // shouldStop, and onCancelled runs instead of onPostExecute. Returning true asks the
        // scheduler to reschedule with the backoff policy.
        updateTask.cancel(false);
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateTask extends AsyncTask<Void, Void, Boolean> implements UpdateChecker.CancellationCheck {

        private JobParameters parameters;
        private UpdateChecker updater;
        private Context context;

        public UpdateTask(Context context, JobParameters parameters) {
            this.parameters = parameters;
            this.context = context;
            // Passing itself as the CancellationCheck is how the checker learns about onStopJob.
            updater = new UpdateChecker(context, this);
        }

        @Override
        public boolean shouldStop() {
            return isCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return updater.checkForUpdates();
        }

        @Override
        protected void onCancelled(Boolean result) {
            // The result is null when the task was cancelled before doInBackground returned, and
            // null is treated as "no retry", so the regular schedule is restored.
            boolean needReschedule = result != null? result : false;
            ConnectivityService.this.jobFinished(parameters, needReschedule);
            if (!needReschedule)
                BootReceiver.scheduleUpdateCheck(context);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // true means the scheduler retries after a 30 s backoff that then grows exponentially;
            // false completes the job, and the next check is scheduled from "lastupdatetime".
            ConnectivityService.this.jobFinished(parameters, result);
            if (!result)
                BootReceiver.scheduleUpdateCheck(context);
        }
    }
}
