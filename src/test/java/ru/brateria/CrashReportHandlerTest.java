/*
 * Follows a crash from start to finish. A CrashReportHandler, built around a recording handler
 * that stands for the previous one, receives an exception. The test then reads the report the
 * handler wrote under the files directory and follows the CrashActivity intent it started. Finally
 * it builds that activity from the intent and presses its first Button to restart MainActivity,
 * with find and textOf walking the screen's view tree.
 */
package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportHandlerTest {
    final BrateRiaApp app = (BrateRiaApp) RuntimeEnvironment.getApplication();

    /**
     * Searches depth first and returns the first view of the given type, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void crashWritesAMaskedReportAndOpensCrashActivityWhichRestartsTheApp() throws Exception {
        // The application installs the handler in front of the previous one.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
        Throwable[] passedOn = new Throwable[1];
        // The message carries a token value and a URL, and both must be absent from the report.
        Throwable crash = new IllegalStateException("refresh failed token=secret123 for https://api.example/x");
        // The handler must pass the very same throwable on to the previous handler.
        new CrashReportHandler(app, (thread, error) -> passedOn[0] = error).uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passedOn[0]);

        File[] reports = new File(app.getFilesDir(), "crash").listFiles();
        // Exactly one report file is expected, so the crash folder must start empty in this test.
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(report.contains("token=[removed]"));
        assertFalse(report.contains("secret123") || report.contains("api.example"));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), opened.getComponent().getClassName());
        // The flags are compared exactly, so the intent must carry these two and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.getFlags());

        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, opened).setup().get();
        View root = screen.findViewById(android.R.id.content);
        assertTrue(textOf(root).contains("token=[removed]"));
        // The first Button in the tree is the restart control.
        find(root, Button.class).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Joins the text of every TextView in tree order, buttons included, since Button is a
     * TextView.
     */
    static String textOf(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
