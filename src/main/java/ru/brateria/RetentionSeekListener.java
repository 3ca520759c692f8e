/*
 * Maps the media retention seek bar to a label and a stored day count: 0 is a week (7 days), 1 is
 * a month (30 days), and higher values are three months (90 days).
 */
package ru.brateria;

import android.widget.SeekBar;
import android.widget.TextView;

public final class RetentionSeekListener implements SeekBar.OnSeekBarChangeListener {
	final MainActivity activity;
	final android.widget.TextView retentionView;

	public RetentionSeekListener(MainActivity activity, android.widget.TextView retentionView) {
		this.activity = activity;
		this.retentionView = retentionView;
	}
	@Override
	public final void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
		android.widget.TextView view = this.retentionView;
		StringBuilder sb = new StringBuilder();
		sb.append("Хранить медиа: ");
		String range = progress <= 0 ? "неделя" : (progress == 1 ? "месяц" : "3 месяца");
		sb.append(range);
		view.setText(sb.toString());
		// The label follows every change, but only moves made by the user write
		// cache_retention_days and reschedule cleanup, so setting the bar from code saves nothing.
		if (!fromUser) {
			return;
		}
		int days = progress == 0 ? 7 : (progress == 1 ? 30 : 90);
		this.activity.getPrefs().edit().putInt("cache_retention_days", days).apply();
		Workers.scheduleCacheCleanup(this.activity);
	}
	@Override
	public final void onStartTrackingTouch(android.widget.SeekBar seekBar) {

	}
	@Override
	public final void onStopTrackingTouch(android.widget.SeekBar seekBar) {

	}
}
