package androidx.lifecycle;

/**
 * Stand-in for the lifecycle library's MutableLiveData under the lettered name that this build's
 * code calls: a LiveData whose value anyone may post (a) or set (b).
 */
public class r<T> extends LiveData<T> {

    @Override
    public void a(T value) {
        super.a(value);
    }

    @Override
    public void b(T value) {
        super.b(value);
    }
}
