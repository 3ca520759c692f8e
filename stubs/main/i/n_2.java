// Stand-in for AppCompatDelegate's default night mode switch (the code calls i.n_2.k(mode) with
// 1 = light, 2 = dark, -1 = follow the system). It hands on to the framework's night mode: the
// uiMode night bits of each i.i_2 activity's configuration, recreating open activities that change.
package i;

import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;

public final class n_2 {
    static final ArrayList<i_2> active = new ArrayList<>();
    static int mode = -1;

    private n_2() {
    }

    public static void k(int nightMode) {
        if (nightMode == mode) return;
        mode = nightMode;
        for (i_2 activity : new ArrayList<>(active)) {
            int shown = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (shown != nightBits(activity.getApplicationContext())) activity.recreate();
        }
    }

    static int nightBits(Context base) {
        if (mode == 2) return Configuration.UI_MODE_NIGHT_YES;
        if (mode == 1) return Configuration.UI_MODE_NIGHT_NO;
        return base.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /** The configuration override for an activity's base context, or null to follow the system. */
    static Configuration override(Context base) {
        if (mode != 1 && mode != 2) return null;
        Configuration config = new Configuration();
        config.uiMode = (base.getResources().getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | nightBits(base);
        return config;
    }
}
