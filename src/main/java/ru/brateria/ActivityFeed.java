/*
 * Keeps a shared in-memory log of join lines capped at 30 entries, skipping a repeat by the same
 * user or a line identical to the newest one.
 */
package ru.brateria;

import java.util.ArrayList;

public final class ActivityFeed {
    private static final int LIMIT = 30;
    private static final ArrayList<String> lines = new ArrayList<>();

    private ActivityFeed() {
    }

    public static synchronized boolean appendLine(String userId, String name, String event,
            String lastUserId, boolean force) {
        if (userId != null && !userId.isEmpty() && userId.equals(lastUserId) && !force) return false;
        String line = formatJoinLine(name, event);
        if (!lines.isEmpty() && lines.get(lines.size() - 1).equals(line)) return false;
        // Adding a 31st line drops the oldest at index 0, so at most 30 remain.
        lines.add(line);
        while (lines.size() > 30) lines.remove(0);
        return true;
    }

    public static String formatJoinLine(String name, String action) {
        // A null or blank name becomes "Участник" and a blank action "событие", so (null, "call")
        // gives "Участник вошёл · call".
        String actor = name == null || name.trim().isEmpty()
                ? "Участник" : name.trim();
        String message = action == null || action.trim().isEmpty()
                ? "событие" : action.trim();
        return actor + " вошёл · " + message;
    }
}
