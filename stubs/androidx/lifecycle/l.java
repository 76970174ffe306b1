package androidx.lifecycle;

/**
 * Stand-in for the lifecycle library's LifecycleOwner under the lettered name that this build's
 * code calls: what observes a LiveData.
 */
public interface l {
}
