/*
 * Resumes the call engine through CallManager when clicked. Both branches make the same call, so
 * the action code does not change the result.
 */
package ru.brateria;

import android.view.View;

public final class ResumeEngineClickListener implements View.OnClickListener {
    public final int action;

    public ResumeEngineClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                CallManager.resumeEngine();
                return;
            }
            default: {
                CallManager.resumeEngine();
            }
        }
    }
}
