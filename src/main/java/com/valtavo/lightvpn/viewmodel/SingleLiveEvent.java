package com.valtavo.lightvpn.viewmodel;

import android.util.Log;

import androidx.lifecycle.l;
import androidx.lifecycle.r;
import androidx.lifecycle.s;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each value set through b reaches observers at most once. The flag raised in b is cleared by the
 * first wrapper that forwards it.
 */
public class SingleLiveEvent<T> extends r<T> {

    private final AtomicBoolean hasPendingValue = new AtomicBoolean(false);

    @Override
    public void a(l owner, final s<? super T> observer) {

        if(c()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        super.a(owner, new s<T>() {
            @Override
            public void a(T t) {
                // Only the wrapper that clears the flag forwards the value. Later deliveries
                // without a new b call are skipped.
                if(hasPendingValue.compareAndSet(true, false)) {
                    observer.a(t);
                }
            }
        });
    }

    @Override
    public void b(T value) {
        hasPendingValue.set(true);
        super.b(value);
    }

    /**
     * Sends null, for events that carry no payload.
     */
    public void call() {
        b(null);
    }
}
