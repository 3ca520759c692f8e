package ru.brateria;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * One click listener for several screens, chosen by action. Codes 0 to 10 cast the activity to
 * CallActivity; any other code casts it to CrashActivity.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final int action;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = this.activity;
        // Several codes share a target method: 2 and 6 open the route popup, 3 and 7 refresh
        // audio, 4 and 8 toggle the camera, 5 and 9 hang up.
        switch (action) {
            case 0: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).leaveToMain();
                return;
            }
            case 1: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).showAcceptingUi();
                return;
            }
            case 2: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).showRoutePopup();
                return;
            }
            case 3: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).refreshAudioState();
                return;
            }
            case 4: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).toggleCamera();
                return;
            }
            case 5: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).hangUp();
                return;
            }
            case 6: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).showRoutePopup();
                return;
            }
            case 7: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).refreshAudioState();
                return;
            }
            case 8: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).toggleCamera();
                return;
            }
            case 9: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).hangUp();
                return;
            }
            case 10: {
                final String ACTION_CALL_ENDED = CallActivity.ACTION_CALL_ENDED;
                ((CallActivity)activity).autoDeclineCall();
                return;
            }
            // Every code above 10 lands here, so the activity passed in must be a CrashActivity,
            // or the cast throws ClassCastException.
            default: {
                final int NO_VALUE = CrashActivity.NO_VALUE;
                final CrashActivity crashActivity = (CrashActivity)activity;
                // Starts the main screen before finishing, so the crash screen is replaced instead
                // of only closed.
                crashActivity.startActivity(new Intent(crashActivity, MainActivity.class));
                crashActivity.finish();
            }
        }
    }
}
