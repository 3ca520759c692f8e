package ru.brateria;

/**
 * Told by BrateRiaClient when the server rejected the session and the user must sign in again.
 */
public interface PushListener {
	void onAuthRequired();
}
