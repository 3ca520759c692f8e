package ru.brateria;

/**
 * Holds the activity for GroupSocketListener callbacks.
 */
public final class MainActivityCallback implements GroupSocketListener {
    final ru.brateria.MainActivity activity;
    public MainActivityCallback(ru.brateria.MainActivity activity) {
        this.activity = activity;
    }
}
