package androidx.lifecycle;

/**
 * Stand-in for the lifecycle library's LiveData under its own name; the logic is in p.
 */
public abstract class LiveData<T> extends p<T> {
}
