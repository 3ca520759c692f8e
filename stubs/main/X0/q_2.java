// Stand-in for the Play services task implementation, under the obfuscated name the code uses:
// it is completed once with a result or a failure, and b is addOnSuccessListener(Executor, listener).
package X0;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class q_2 extends i_2 {
    private boolean complete;
    private Object result;
    private Exception failure;
    private final List<Object[]> listeners = new ArrayList<>();

    public synchronized void setResult(Object value) {
        complete = true;
        result = value;
        for (Object[] entry : listeners) dispatch((Executor) entry[0], (f_2) entry[1]);
        listeners.clear();
    }

    public synchronized void setException(Exception error) {
        complete = true;
        failure = error;
        listeners.clear();
    }

    public synchronized Exception getException() {
        return failure;
    }

    public synchronized i_2 b(Executor executor, f_2 listener) {
        if (!complete) listeners.add(new Object[] {executor, listener});
        else dispatch(executor, listener);
        return this;
    }

    private void dispatch(Executor executor, f_2 listener) {
        if (failure != null) return;
        Object value = result;
        executor.execute(() -> listener.c(value));
    }
}
