package com.valtavo.lightvpn;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The executor that the repository queues its writes on: one background thread, so that they run
 * in the order they were queued.
 */
public class AppExecutors {

    public final Executor executor = Executors.newSingleThreadExecutor();
}
