// Stand-in for the Play services task type (com.google.android.gms.tasks.Task), under the
// obfuscated name the code uses. A result that has arrived or not yet.
package X0;

public abstract class i_2 {
}
