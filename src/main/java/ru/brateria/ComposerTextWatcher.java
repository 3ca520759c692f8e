/*
 * After every composer text edit, scrolls the activity to the bottom, but only while MainActivity
 * reports the stick-to-bottom state; the before and during callbacks do nothing.
 */
package ru.brateria;

import android.text.Editable;
import android.text.TextWatcher;

public final class ComposerTextWatcher implements TextWatcher {
	final MainActivity activity;

	public ComposerTextWatcher(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(android.text.Editable editable) {
		if (MainActivity.isStickToBottom(this.activity)) {
			this.activity.scrollToBottom();
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence text, int start, int before, int count) {
	}
}
