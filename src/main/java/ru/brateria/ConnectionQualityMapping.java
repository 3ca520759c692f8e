/*
 * Static lookup table that turns a ConnectionQuality ordinal into a case number: LOST gives 1,
 * POOR gives 2, and every other quality stays 0.
 */
package ru.brateria;

import io.livekit.android.room.participant.ConnectionQuality;

// Switch table from ConnectionQuality ordinals to case numbers.
public abstract class ConnectionQualityMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] iArr = new int[ConnectionQuality.values().length];
        // Catching NoSuchFieldError lets the class still load when that constant is absent from
        // the runtime enum; its slot then stays 0.
        try {
            iArr[ConnectionQuality.LOST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[ConnectionQuality.POOR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = iArr;
    }
}
