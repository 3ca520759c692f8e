package ru.brateria;

/**
 * Told by BrateRiaClient when the server rejects the session and the user must sign in again.
 */
public interface SessionExpiredListener {
	/**
	 * Called when a sign-in is needed; the implementer decides how to get back to login.
	 */
	void onAuthRequired();
}
