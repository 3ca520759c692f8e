package ru.brateria;

/**
 * Holds the activity for ActivityListener callbacks.
 */
public final class MainActivityCallback implements ActivityListener {
    final ru.brateria.MainActivity activity;
    public MainActivityCallback(ru.brateria.MainActivity activity) {
        this.activity = activity;
    }
}
