package ru.brateria;

/**
 * One participant's voice sample for SpeakerTracker: id, name, whether it is the local participant,
 * its microphone flag and audio level.
 */
public final class SpeakerEntry {
    public final String id;
    public final String name;
    public final boolean local;
    public final boolean microphoneEnabled;
    /**
     * Level and flags are stored as given; the constructor enforces no range and no non-null id.
     */
    public final float level;

    public SpeakerEntry(String id, String name, boolean local, boolean microphoneEnabled, float level) {
        this.id = id;
        this.name = name;
        this.local = local;
        this.microphoneEnabled = microphoneEnabled;
        this.level = level;
    }
}
