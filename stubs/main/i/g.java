// Stand-in for AppCompat's AlertDialog (the code names it i.g): hands on to the framework's
// android.app.AlertDialog. Field j stands for the dialog's AlertController, whose l is the
// negative button, known once the dialog is shown.
package i;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

public class g {
    public final AlertDialog dialog;
    public final Controller j = new Controller();

    public g(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
        j.l = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static final class Controller {
        public Button l;
    }
}
