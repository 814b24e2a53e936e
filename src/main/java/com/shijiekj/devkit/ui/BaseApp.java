/*
 * Stores the Application instance in a static field when the process starts, so code without a
 * Context can reach the application context afterwards.
 */
package com.shijiekj.devkit.ui;

import android.app.Application;
import android.content.Context;

/**
 * Base application that keeps the application context reachable from code without one.
 */
public class BaseApp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    /**
     * The application itself; null before {@link #onCreate()} has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
