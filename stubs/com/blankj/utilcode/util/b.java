/*
 * Stand-in for the utility library's app helper, which can't be had under the shrunk name the
 * services call: b() is the versionCode of the running application, as the package manager has it.
 */
package com.blankj.utilcode.util;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.PackageManager;

public final class b {

    /** The installed versionCode, or -1 when the package manager doesn't know the app. */
    public static int b() {
        Application app = ActivityThread.currentApplication();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
