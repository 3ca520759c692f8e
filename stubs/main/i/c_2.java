// Stand-in for AppCompat's AlertController.AlertParams (the code names it i.c_2): the fields the
// code sets on a dialog before G0.x_2.a() builds it with the framework's AlertDialog.
package i;

import android.content.DialogInterface;
import android.view.View;

public class c_2 {
    /** Title. */
    public CharSequence d;
    /** Message. */
    public CharSequence f;
    /** Positive button text and listener. */
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    /** Negative button text and listener. */
    public CharSequence i;
    public DialogInterface.OnClickListener j;
    /** List items and their click listener. */
    public CharSequence[] l;
    public DialogInterface.OnClickListener n;
    /** Custom content view. */
    public View o;
    /** Single-choice list, and its checked item. */
    public boolean p;
    public int q = -1;
}
