package androidx.lifecycle;

/**
 * Stand-in for the lifecycle library's Observer under the lettered name that this build's code
 * calls: a(T) gets each value.
 */
public interface s<T> {

    void a(T t);
}
