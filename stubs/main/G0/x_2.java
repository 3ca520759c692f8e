// Stand-in for Material's alert dialog builder (the code names it G0.x_2): c holds the dialog
// parameters the code sets, a() builds them into the framework's AlertDialog, wrapped as i.g.
package G0;

import android.app.AlertDialog;
import android.content.Context;

public class x_2 {
    public final i.c_2 c = new i.c_2();
    private final Context context;

    public x_2(Context context) {
        this.context = context;
    }

    public i.g a() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(c.d);
        if (c.f != null) builder.setMessage(c.f);
        if (c.g != null) builder.setPositiveButton(c.g, c.h);
        if (c.i != null) builder.setNegativeButton(c.i, c.j);
        if (c.l != null) {
            if (c.p) builder.setSingleChoiceItems(c.l, c.q, c.n);
            else builder.setItems(c.l, c.n);
        }
        if (c.o != null) builder.setView(c.o);
        return new i.g(builder.create());
    }
}
