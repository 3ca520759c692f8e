package ru.brateria;

import java.util.List;

/**
 * Two-argument callback that passes the list and the second argument on to correctRoute.
 */
public final class ChatListLoadCallback implements V1.p_2 {
    public final LiveKitRoomManager manager;

    public ChatListLoadCallback(LiveKitRoomManager liveKitRoomManager) {
        this.manager = liveKitRoomManager;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        List list = (List) obj;
        A1.j j = (A1.j) obj2;
        LiveKitRoomManager.correctRoute(this.manager, list, j);
        // The result is fixed, so callers get nothing from the return value.
        return J1.w_2.a;
    }
}
