package ru.brateria;

import android.media.Ringtone;
import android.view.Window;

/**
 * Calls that exist only on newer Android versions; callers check the version first.
 */
public final class RingtoneHelper {
    private RingtoneHelper() {
    }

    /** API 28: an incoming call rings until it is stopped. */
    public static void configure(Ringtone ringtone) {
        // setLooping exists from API 28; on an older device the call throws NoSuchMethodError.
        ringtone.setLooping(true);
    }

    public static final class WindowInsetsSetup {
        private WindowInsetsSetup() {
        }

        /** API 30: the content is laid out edge to edge and the insets are applied by hand. */
        public static void apply(Window window) {
            // With this false, the system no longer pads the content for the system bars itself.
            window.setDecorFitsSystemWindows(false);
        }
    }
}
