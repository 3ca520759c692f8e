/*
 * Routes a button click to one of several screen actions, chosen by an integer code fixed at
 * construction, so one listener class can serve many buttons. Codes 0 to 10 cast the held activity
 * to CallActivity and call one of its methods. Any other code casts it to CrashActivity, starts
 * MainActivity and closes the crash screen.
 */
package ru.brateria;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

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
        // The activity must match the code. A code from 0 to 10 on something other than a
        // CallActivity, or any other code on something other than a CrashActivity, throws
        // ClassCastException when clicked.
        switch (action) {
            case 0: {
                ((CallActivity)activity).leaveToMain();
                return;
            }
            case 1: {
                ((CallActivity)activity).showAcceptingUi();
                return;
            }
            case 2: {
                ((CallActivity)activity).showRoutePopup();
                return;
            }
            case 3: {
                ((CallActivity)activity).refreshAudioState();
                return;
            }
            case 4: {
                ((CallActivity)activity).toggleCamera();
                return;
            }
            case 5: {
                ((CallActivity)activity).hangUp();
                return;
            }
            // Codes 6 to 9 call the same four methods as codes 2 to 5, in the same order.
            case 6: {
                ((CallActivity)activity).showRoutePopup();
                return;
            }
            case 7: {
                ((CallActivity)activity).refreshAudioState();
                return;
            }
            case 8: {
                ((CallActivity)activity).toggleCamera();
                return;
            }
            case 9: {
                ((CallActivity)activity).hangUp();
                return;
            }
            case 10: {
                ((CallActivity)activity).autoDeclineCall();
                return;
            }
            default: {
                final CrashActivity crashActivity = (CrashActivity)activity;
                crashActivity.startActivity(new Intent(crashActivity, MainActivity.class));
                // Finishing after starting MainActivity takes the crash screen off the back stack,
                // so Back does not return to it.
                crashActivity.finish();
            }
        }
    }
}
