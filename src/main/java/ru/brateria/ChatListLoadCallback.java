package ru.brateria;

import com.twilio.audioswitch.AudioDevice;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Two-argument callback that passes the list and the second argument on to correctRoute.
 */
public final class ChatListLoadCallback implements Function2 {
    public final LiveKitRoomManager manager;

    public ChatListLoadCallback(LiveKitRoomManager liveKitRoomManager) {
        this.manager = liveKitRoomManager;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        List list = (List) obj;
        AudioDevice j = (AudioDevice) obj2;
        LiveKitRoomManager.correctRoute(this.manager, list, j);
        // The result is fixed, so callers get nothing from the return value.
        return Unit.INSTANCE;
    }
}
