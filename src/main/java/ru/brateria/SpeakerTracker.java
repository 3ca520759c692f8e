package ru.brateria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class SpeakerTracker
{
    public static final long HOLD_MS = 800L;
    public static final float LOCAL_LEVEL = 0.45F;
    public static final float REMOTE_LEVEL = 0.22F;
    private final Map<String, Long> started = new HashMap<>();

    public final ArrayList<SpeakerEntry> selectSpeakers(long now, ArrayList<SpeakerEntry> participants)
    {
        HashSet<String> ids = new HashSet<>();
        ArrayList<SpeakerEntry> active = new ArrayList<>();

        for (Object value : participants)
        {
            SpeakerEntry p = (SpeakerEntry)value;

            if (p == null || p.id == null || p.id.isEmpty())
            {
                continue;
            }

            ids.add(p.id);

            if (p.id == null || p.id.isEmpty() || p.local && !p.microphoneEnabled)
            {
                started.remove(p.id);
                continue;
            }

            float threshold = p.local ? LOCAL_LEVEL : REMOTE_LEVEL;

            if (p.level < threshold)
            {
                started.remove(p.id);
                continue;
            }

            Long since = started.get(p.id);

            if (since == null)
            {
                started.put(p.id, now);
                continue;
            }

            if (now - since >= HOLD_MS)
            {
                active.add(p);
            }
        }
        started.keySet().retainAll(ids);
        return active;
    }
}
