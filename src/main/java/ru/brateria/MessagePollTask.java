/*
 * Polls the open group every 4 seconds, refreshing history and then group data; with no group
 * selected it returns without reposting, which ends the loop.
 */
package ru.brateria;

public final class MessagePollTask implements Runnable {
	final MainActivity activity;

	public MessagePollTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (MainActivity.getCurrentGroupId(this.activity).isEmpty()) {
			return;
		}
		MainActivity owner = this.activity;
		owner.refreshHistory(false, false);
		this.activity.refreshCurrentGroup();
		MainActivity.getHandler(this.activity).postDelayed(this, 4000);
	}
}
