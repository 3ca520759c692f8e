// Stand-in for the Play services task executors (com.google.android.gms.tasks.TaskExecutors),
// under the obfuscated name the code uses; a is MAIN_THREAD.
package X0;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class k_2 {
    public static final Executor a = new Executor() {
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            main.post(command);
        }
    };

    private k_2() {
    }
}
