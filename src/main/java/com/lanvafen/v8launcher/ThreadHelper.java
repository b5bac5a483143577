package com.lanvafen.v8launcher;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work on the main thread or on one background thread; background tasks run one at a time
 * in the order they are posted.
 */
public class ThreadHelper {

    private static ThreadHelper sInstance;

    /**
     * A single thread, so tasks never overlap. It is a daemon, so it does not keep the process
     * alive.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ThreadHelper");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Synchronized so that two threads cannot create two instances, and with them two background
     * threads.
     */
    public static synchronized ThreadHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ThreadHelper();
        }
        return sInstance;
    }

    public void postToMain(Runnable runnable) {
        // Bound to the main looper, so this works from any thread. The runnable runs later, never
        // inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void postToBackground(Runnable runnable) {
        background.execute(runnable);
    }
}
