/*
 * Runs on behalf of a MainActivityCallback: modes 0 and 1 both re-render messages, and any other
 * mode refreshes members only when the "members" screen is showing.
 */
package ru.brateria;

public final class SocketRefreshTask implements Runnable {
	public final int mode;
	public final MainActivityCallback owner;

	public SocketRefreshTask(MainActivityCallback callback, int mode) {
		this.mode = mode;
		this.owner = callback;
	}

	@Override
	public final void run() {
		MainActivityCallback callback = owner;
		switch (mode) {
			case 0: {
				callback.activity.renderMessages();
				return;
			}
			case 1: {
				callback.activity.renderMessages();
				return;
			}
			default: {
				if ("members".equals(MainActivity.getCurrentScreen(callback.activity))) {
					callback.activity.refreshMembers();
				}
			}
		}
	}
}
