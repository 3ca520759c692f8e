// Stand-in for AppCompat's activity base (the code names it i.i_2). AppCompat needs resources that
// Debian's aapt cannot compile, so this hands on to androidx.activity.ComponentActivity and applies
// the night mode chosen through i.n_2 to the activity's configuration.
package i;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

public class i_2 extends ComponentActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Configuration night = n_2.override(base);
        if (night != null) applyOverrideConfiguration(night);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        n_2.active.add(this);
    }

    @Override
    protected void onDestroy() {
        n_2.active.remove(this);
        super.onDestroy();
    }
}
