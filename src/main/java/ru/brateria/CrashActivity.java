/*
 * Builds the crash screen in code as a vertical layout: a title, the restart button, then the
 * report text inside a scroll view that takes the rest of the height. The report is read once, in
 * onCreate, and is selectable so it can be copied; it shows as blank when no report can be found
 * or read.
 */
package ru.brateria;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows the newest report that CrashReportHandler wrote into files/crash, with a button that
 * restarts the main screen.
 */
public class CrashActivity extends Activity {
    /**
     * Code passed to ActivityClickListener so that the button's click performs the restart.
     */
    private static final int ACTION_RESTART = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px, and the cast drops any
        // fraction.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("Приложение завершилось с ошибкой");
        title.setTextSize(20);
        root.addView(title);
        Button restart = new Button(this);
        restart.setText("Перезапустить");
        restart.setOnClickListener(new ActivityClickListener(this, ACTION_RESTART));
        root.addView(restart);
        TextView report = new TextView(this);
        report.setTextIsSelectable(true);
        report.setText(readLatestReport());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(report);
        // Height 0 with weight 1 lets the scroll view fill the space left below the title and
        // button, so a long report scrolls while the button stays on screen.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private String readLatestReport() {
        // listFiles returns null when the directory is missing or cannot be listed, which the null
        // check below covers.
        File[] files = new File(getFilesDir(), "crash").listFiles();
        File latest = null;
        if (files != null) {
            // Comparing length first keeps the numeric order: "10" beats "9" by length, where a
            // plain string compare would pick "9".
            for (File file : files) {
                // Names carry the crash time in milliseconds, so the longest, then greatest, is newest.
                if (latest == null || file.getName().length() > latest.getName().length()
                        || (file.getName().length() == latest.getName().length() && file.getName().compareTo(latest.getName()) > 0)) {
                    latest = file;
                }
            }
        }
        if (latest == null) return "";
        try {
            return new String(Files.readAllBytes(latest.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read failure gives the same blank report as having no file.
            return "";
        }
    }
}
