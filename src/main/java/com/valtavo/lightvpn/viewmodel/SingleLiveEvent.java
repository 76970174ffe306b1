package com.valtavo.lightvpn.viewmodel;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each value set through setValue reaches observers at most once. The flag raised in setValue is cleared by the
 * first wrapper that forwards it.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean hasPendingValue = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {

        if(hasObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // Only the wrapper that clears the flag forwards the value. Later deliveries
                // without a new setValue call are skipped.
                if(hasPendingValue.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void setValue(T value) {
        hasPendingValue.set(true);
        super.setValue(value);
    }

    /**
     * Sends null, for events that carry no payload.
     */
    public void call() {
        setValue(null);
    }
}
