package ru.brateria;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Background work handed to the framework's JobScheduler: the background sync watchdog, the
 * media cache cleanup by "cache_retention_days", and the outbox retry while the app is not in
 * the foreground.
 */
public final class Workers {
    /**
     * One id per kind of work; scheduling again with an existing id replaces that job.
     */
    static final int JOB_SYNC = 4101;
    static final int JOB_CACHE_CLEANUP = 4102;
    static final int JOB_OUTBOX = 4103;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * volatile so a value written on one thread is seen by readers on other threads.
     */
    private static volatile boolean foreground;

    private Workers() {
    }

    /** MainActivity reports whether it is in the foreground (onResume true, onStop false). */
    public static void setForeground(boolean visible) {
        foreground = visible;
    }

    /** In-process outbox retries run only while the app is in the foreground. */
    public static boolean isAvailable() {
        return foreground;
    }

    public static boolean canRetryNow() {
        return foreground;
    }

    /** Outbox work left behind when the app goes to the background. */
    public static void scheduleBackgroundWork(Context context) {
        scheduleOutboxRetry(context);
    }

    /** Periodic check that restarts BackgroundService if it stopped; kept if already pending. */
    public static void schedule(Context context) {
        JobScheduler scheduler = scheduler(context);
        // Skipping when one is pending keeps the running period; scheduling again would replace
        // the job and restart it.
        if (scheduler == null || scheduler.getPendingJob(JOB_SYNC) != null) return;
        // 15 minutes is the shortest period JobScheduler allows for a periodic job.
        scheduler.schedule(job(context, JOB_SYNC)
                .setPeriodic(15 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** Rescheduled on every retention change; runs once a day. */
    public static void scheduleCacheCleanup(Context context) {
        JobScheduler scheduler = scheduler(context);
        if (scheduler == null) return;
        // No pending check here, so every call replaces the job and restarts its one-day period.
        scheduler.schedule(job(context, JOB_CACHE_CLEANUP).setPeriodic(DAY_MS).build());
    }

    public static void scheduleOutboxRetry(Context context) {
        JobScheduler scheduler = scheduler(context);
        if (scheduler == null) return;
        // With exponential backoff from 30 s, failed runs retry after about 30 s, 60 s, 120 s and
        // so on, up to the scheduler's cap.
        scheduler.schedule(job(context, JOB_OUTBOX)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    private static JobScheduler scheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static JobInfo.Builder job(Context context, int id) {
        // Every id runs in Workers.Job, which dispatches on the job id.
        return new JobInfo.Builder(id, new ComponentName(context, Job.class));
    }

    /** Deletes cached media files not touched within the retention (7 days unless set). */
    static void cleanCache(Context context) {
        // The int days times the long DAY_MS is computed in long, so 7 days gives 604800000 ms
        // without overflow.
        int days = context.getSharedPreferences("brateria", Context.MODE_PRIVATE).getInt("cache_retention_days", 7);
        long cutoff = System.currentTimeMillis() - days * DAY_MS;
        File[] files = new File(context.getCacheDir(), "attachments").listFiles();
        // listFiles gives null when the folder is missing or unreadable; then nothing is deleted.
        if (files == null) return;
        for (File file : files) {
            // Age is judged by last modification time; subfolders are skipped and a failed delete
            // is ignored.
            if (file.isFile() && file.lastModified() < cutoff) file.delete();
        }
    }

    /** Sends the queued messages; false when one failed and the job should run again. */
    static boolean sendOutbox(Context context) {
        ChatDatabase store = ChatDatabase.getInstance(context);
        BrateRiaClient api = new BrateRiaClient(context);
        // Items are sent in outbox order, and a failed item does not stop the ones after it.
        JSONArray outbox = store.getOutbox();
        boolean done = true;
        for (int i = 0; i < outbox.length(); i++) {
            JSONObject item = outbox.optJSONObject(i);
            String id = item.optString("client_message_id");
            try {
                JSONObject body = new JSONObject();
                body.put("client_message_id", id);
                body.put("text", item.optString("text"));
                // A missing or non-array "attachments" is sent as an empty array.
                body.put("attachment_ids", item.optJSONArray("attachments") != null ? item.optJSONArray("attachments") : new JSONArray());
                // reply_to_id is sent only when it is present and non-empty.
                if (!item.optString("reply_to_id").isEmpty()) body.put("reply_to_id", item.optString("reply_to_id"));
                api.executeRequest("POST", "/api/v1/groups/" + item.optString("group_id") + "/messages", body.toString(), false, false);
                // The item leaves the outbox only after the POST returned without throwing.
                store.removeOutboxMessage(id);
            } catch (Exception error) {
                // A conflict means the server already holds this message.
                if (error instanceof ApiHttpException
                        && AuthJsonUtils.isConflictError(((ApiHttpException) error).status, ((ApiHttpException) error).body)) {
                    store.removeOutboxMessage(id);
                } else {
                    // String.valueOf turns a null message into the text "null" instead of failing.
                    store.markOutboxFailed(id, String.valueOf(error.getMessage()));
                    // The item stays queued, and false makes the job ask for a rerun with backoff.
                    done = false;
                }
            }
        }
        return done;
    }

    public static final class Job extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {
            Context context = getApplicationContext();
            switch (params.getJobId()) {
                case JOB_SYNC: {
                    SharedPreferences prefs = context.getSharedPreferences("brateria", Context.MODE_PRIVATE);
                    // If starting the service throws, the paused notification is shown instead.
                    if (prefs.getBoolean("background_enabled", false)) {
                        try {
                            context.startForegroundService(new Intent(context, BackgroundService.class));
                        } catch (RuntimeException exception) {
                            BackgroundService.showPausedNotification(context);
                        }
                    }
                    // The service start has already run on this thread, so the job ends here.
                    return false;
                }
                case JOB_CACHE_CLEANUP: {
                    new Thread(() -> {
                        cleanCache(context);
                        jobFinished(params, false);
                    }).start();
                    // true keeps the job open until jobFinished runs on the worker thread; the
                    // file work is kept off the thread that called onStartJob.
                    return true;
                }
                default: {
                    // Any id other than the two above lands here; a failed send passes true, so
                    // the job is rescheduled with its backoff.
                    new Thread(() -> jobFinished(params, !sendOutbox(context))).start();
                    return true;
                }
            }
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // true asks the scheduler to run a stopped job again later.
            return true;
        }
    }
}
