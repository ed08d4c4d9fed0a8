/*
 * Application object that installs AutoUpdates when the process starts and records itself in a
 * static field, next to static version, flag and list fields that any code can read.
 */
package com.lantenex.player.apps;

import com.veldarex.player.updates.AutoUpdates;

import java.util.ArrayList;

import base.BaseApplication;

public class LTVApp extends BaseApplication {
    public static LTVApp instance;
    public static long timestamp;
    public static String label;
    public ArrayList itemsA = new ArrayList();
    public ArrayList itemsB = new ArrayList();
    public ArrayList itemsC = new ArrayList();
    public static ArrayList staticItemsA = new ArrayList();
    public static ArrayList staticItemsB = new ArrayList();
    public static ArrayList staticItemsC = new ArrayList();

    public static String version = "5.1";
    public static int modeFlag = 1;
    public static int stateFlag = 0;

    /**
     * Returns the object that onCreate stored; it constructs a new LTVApp itself only when called
     * before onCreate has run.
     */
    public static LTVApp getInstance() {
        if (LTVApp.instance == null) {
            LTVApp.instance = new LTVApp();
        }
        return LTVApp.instance;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        AutoUpdates.install(this);
        LTVApp.instance = this;
    }
}
