/*
 * Refreshes groups and reposts itself every 5 seconds while the current screen is "groups"; on any
 * other screen the loop stops.
 */
package ru.brateria;

public final class GroupsRefreshTask implements Runnable {
	final MainActivity activity;

	public GroupsRefreshTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (!"groups".equals(MainActivity.getCurrentScreen(this.activity))) {
			return;
		}
		MainActivity.refreshGroups(this.activity);
		MainActivity.getHandler(this.activity).postDelayed(this, 5000);
	}
}
