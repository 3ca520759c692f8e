package ru.brateria;

import com.twilio.audioswitch.AudioDevice;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Audio device change callback that passes the device list and the selected device on to
 * correctRoute.
 */
public final class AudioDeviceChangeCallback implements Function2 {
    public final LiveKitRoomManager manager;

    public AudioDeviceChangeCallback(LiveKitRoomManager liveKitRoomManager) {
        this.manager = liveKitRoomManager;
    }

    @Override
    public final Object invoke(Object devices, Object selected) {
        LiveKitRoomManager.correctRoute(this.manager, (List) devices, (AudioDevice) selected);
        // The result is fixed, so callers get nothing from the return value.
        return Unit.INSTANCE;
    }
}
