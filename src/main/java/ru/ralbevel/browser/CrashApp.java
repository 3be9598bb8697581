/*
 * Installs the crash reporter when the process starts, before any activity code runs.
 */
package ru.ralbevel.browser;

import android.app.Application;

/**
 * Application entry point that installs the crash reporter.
 */
public class CrashApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.init(this, "vector");
    }
}
