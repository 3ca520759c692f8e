package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    final Context context = RuntimeEnvironment.getApplication();
    static final long DAY = 24L * 60 * 60 * 1000;

    File cached(String name, long ageDays) throws Exception {
        File dir = new File(context.getCacheDir(), "attachments");
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(System.currentTimeMillis() - ageDays * DAY);
        return file;
    }

    @Test
    public void cleanupRemovesOnlyMediaOlderThanTheRetention() throws Exception {
        // What the retention slider saves for "месяц", then hands to Workers.
        context.getSharedPreferences("brateria", 0).edit().putInt("cache_retention_days", 30).apply();
        Workers.scheduleCacheCleanup(context);
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(Workers.JOB_CACHE_CLEANUP));

        File old = cached("old.bin", 31);
        File recent = cached("recent.bin", 29);
        Workers.cleanCache(context);
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // Unset, the retention is a week.
        context.getSharedPreferences("brateria", 0).edit().remove("cache_retention_days").apply();
        Workers.cleanCache(context);
        assertFalse(recent.exists());
        assertEquals(0, recent.getParentFile().listFiles().length);
    }
}
