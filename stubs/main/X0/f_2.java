// Stand-in for the Play services success listener (com.google.android.gms.tasks.OnSuccessListener),
// under the obfuscated name the code uses; c is onSuccess.
package X0;

public interface f_2 {
    void c(Object result);
}
