/*
 * Application subclass that stores itself in a static field when created, sets up logging with the
 * app's log tag, and holds a loaded flag and a count for other code to read and set.
 */
package com.gmail.aosoan.ciisaa;

import android.app.Application;

import com.gmail.aosoan.util.AoLog;

import app.base.ResourceIds;

import util2.LogHandler;

public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    private boolean loaded = false;
    private int count = 0;

    public int getCount() {
        return count;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs, so nothing may call it before the
        // application has been created.
        instance = this;
        AoLog.init(new LogHandler(), getString(ResourceIds.logTag), "com.gmail.aosoan");
        AoLog.logInfo("===== START =====");
    }
}
