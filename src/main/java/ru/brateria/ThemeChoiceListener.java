package ru.brateria;

import android.content.DialogInterface;

/**
 * Dialog listener: kind 0 saves and applies the theme picked in the theme list (0 system, 1 light,
 * 2 dark), any other kind cancels the share-target picker and drops the shared content.
 */
public final class ThemeChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ThemeChoiceListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog is closed first, so it goes away even if saving or applying the choice
        // throws.
        dialog.dismiss();
        switch (this.kind) {
            case 0:
                // Any which other than 1 or 2 maps to "system", including button codes such as
                // negative values.
                String theme = which == 1 ? "light" : which == 2 ? "dark" : "system";
                // apply() writes in the background; the theme is applied right away without
                // waiting for the write.
                this.activity.getPrefs().edit().putString("theme", theme).apply();
                MainActivity.applyUserTheme(theme);
                return;
            default:
                MainActivity.clearPendingShare(this.activity);
                return;
        }
    }
}
