/*
 * Installs itself as the process-wide default uncaught-exception handler the first time
 * getInstance runs, and keeps whatever default was set before. Each uncaught exception is logged
 * with its thread's name and then passed on to that earlier handler.
 */
package com.android.ads.core;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler() {
        // Read before the replacement, so the chain below never points back at this handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    protected static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CrashHandler", "uncaught exception in " + thread.getName(), throwable);
        // Null when no default existed; the log entry is then the only thing done.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
