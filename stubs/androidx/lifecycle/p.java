package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the lifecycle library's LiveData under the lettered name that this build's code
 * calls: it holds a value and hands each new one to its observers on the main thread. a() reads
 * the value, a(l, s) observes, a(T) posts from any thread and b(T) sets on the main thread.
 */
public class p<T> {

    private final List<s<? super T>> observers = new CopyOnWriteArrayList<>();
    private volatile T value;
    private volatile boolean isSet;

    public T a() {
        return value;
    }

    /**
     * A new observer gets the current value at once if one was ever set.
     */
    public void a(l owner, s<? super T> observer) {
        observers.add(observer);
        if (isSet) {
            observer.a(value);
        }
    }

    public boolean c() {
        return !observers.isEmpty();
    }

    protected void a(final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                b(value);
            }
        });
    }

    protected void b(T value) {
        this.value = value;
        isSet = true;
        for (s<? super T> observer : observers) {
            observer.a(value);
        }
    }
}
